// Stands in for the workspace server that the backend connects to: a WebSocket server on loopback with the client and
// provider endpoints, routing RPC between connections with the project's ServerRequestDispatcher; it serves the
// workspace's own APIs at WORKSPACE_ADDRESS (documents, topology) and one file-system host over a folder, and keeps the
// topology of the providers that connect. Start: java -cp <class path> workspace.WorkspaceServer --port <port> --root <folder>
package workspace

import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.WatchApi
import fleet.api.registerProtocolSerializers
import fleet.api.topology.Apis
import fleet.api.topology.ExternalProvider
import fleet.api.topology.ProviderDescription
import fleet.api.topology.TopologyEndpointApi
import fleet.api.workspace.CodeInsightGateway
import fleet.rpc.FleetApi
import fleet.rpc.client.ClientId
import fleet.rpc.client.FleetClient
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.client.durable
import fleet.rpc.client.proxy
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.RpcMessage
import fleet.rpc.core.Serialization
import fleet.rpc.core.SocketStats
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.WORKSPACE_ADDRESS
import fleet.rpc.core.WebSocketMessage
import fleet.rpc.core.transportMessages
import fleet.rpc.server.EndpointKind
import fleet.rpc.server.FleetService
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.ServiceImplementation
import fleet.util.CompressedVectorClock
import fleet.util.UID
import fleet.util.channels.channels
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Carries the messages of one WebSocket session to and from the [dispatcher] as the connection of [route]. */
suspend fun DefaultWebSocketServerSession.routeThrough(dispatcher: ServerRequestDispatcher, route: UID, kind: EndpointKind) = coroutineScope {
  val fromSocket = Channel<WebSocketMessage>(Channel.BUFFERED)
  val toSocket = Channel<WebSocketMessage>(Channel.BUFFERED)
  launch {
    for (frame in incoming) if (frame is Frame.Text) fromSocket.send(WebSocketMessage.Text(frame.readText()))
    fromSocket.close()
  }
  launch { for (message in toSocket) outgoing.send(Frame.Text((message as WebSocketMessage.Text).payload)) }
  transportMessages(Transport(toSocket, fromSocket)) { transport ->
    dispatcher.handleConnection(route, kind, null, transport.outgoing, transport.incoming)
  }
  cancel()
}

/** The workspace: its server, its own providers, the providers that connected, and its documents. */
class Workspace(val root: Path) {
  val serialization = Serialization { registerProtocolSerializers() }
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val processId: UID = UID.random()
  val hostId = HostId(UID.random())
  val fsRoute: UID = UID.random()
  val documents = WorkspaceDocuments(this)

  /** Every provider of the workspace by its route: its own file-system host and those that connected and described themselves. */
  val providers = MutableStateFlow<Map<UID, ExternalProvider>>(emptyMap())
  private val followers = ConcurrentHashMap<UID, Job>()
  private val dispatcher = ServerRequestDispatcher { route, kind, _, connected -> if (kind == EndpointKind.Provider) providerChanged(route, connected) }
  private lateinit var server: ApplicationEngine

  /** The workspace's own calls; each carries the workspace's clock, so a provider answers once it has applied every transaction. */
  private val clientId = ClientId(UID.random())
  val client = FleetClient(scope, clientId, inProcess(clientId.uid, EndpointKind.Client), { serialization }, object : RpcInterceptor {
    override suspend fun interceptCallRequest(request: RpcMessage.CallRequest) =
      request.copy(meta = request.meta + ("CompressedVectorClock" to Json.encodeToJsonElement(CompressedVectorClock(documents.clock()))))
  })

  val port: Int get() = runBlocking { server.resolvedConnectors().first().port }

  fun start(port: Int): Workspace {
    server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
      install(WebSockets)
      routing {
        webSocket("/rpc/client/{id}") { routeThrough(dispatcher, UID(call.parameters["id"]!!), EndpointKind.Client) }
        webSocket("/rpc/provider/{route}") { routeThrough(dispatcher, UID(call.parameters["route"]!!), EndpointKind.Provider) }
      }
    }.start()
    val topology = object : TopologyEndpointApi {
      override suspend fun subscribe(): Flow<ExternalProvider> = flow {
        val sent = HashSet<ExternalProvider>()
        providers.collect { current -> current.values.filter(sent::add).forEach { emit(it) } }
      }
    }
    serve(WORKSPACE_ADDRESS, mapOf(CodeInsightGateway::class to documents, TopologyEndpointApi::class to topology))
    val fsApis = mapOf(FsApi::class to RootFsApi(fsRoute, root), WatchApi::class to RootWatchApi(scope), ExecApi::class to RootExecApi(scope))
    serve(fsRoute, fsApis)
    val description = ProviderDescription(fsRoute, processId, hostId, "file system of $root")
    providers.update { it + (fsRoute to ExternalProvider(description, Apis(fsApis.keys.map { api -> api.qualifiedName!! }))) }
    return this
  }

  fun stop() {
    server.stop(0, 0)
    scope.cancel()
  }

  /** The providers that are not the workspace's own. */
  fun connectedProviders(): List<ExternalProvider> = providers.value.values.filter { it.description.processId != processId }

  private fun serve(route: UID, apis: Map<KClass<out FleetApi>, FleetApi>) {
    val byName = apis.mapKeys { it.key.qualifiedName }
    scope.launch {
      FleetService.service(route, inProcess(route, EndpointKind.Provider), { serialization }, { path ->
        byName[path]?.let { ServiceImplementation(apis.keys.first { api -> api.qualifiedName == path }, it) }
      })
    }
  }

  /** A transport that joins an endpoint of this process to the dispatcher as the connection of [route]. */
  private fun inProcess(route: UID, kind: EndpointKind) = object : FleetTransportFactory {
    override suspend fun connect(stats: SocketStats?, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) = coroutineScope {
      val (toEndpoint, endpointReceives) = channels<TransportMessage>(Channel.BUFFERED)
      val (endpointSends, fromEndpoint) = channels<TransportMessage>(Channel.BUFFERED)
      val connection = launch { dispatcher.handleConnection(route, kind, "workspace", toEndpoint, fromEndpoint) }
      try {
        body(Transport(endpointSends, endpointReceives))
      }
      finally {
        connection.cancel()
      }
    }
  }

  /** Follows the description of a provider that connected from outside (a backend), as its topology endpoint tells it. */
  private fun providerChanged(route: UID, connected: Boolean) {
    if (route == WORKSPACE_ADDRESS || route == fsRoute) return
    followers.remove(route)?.cancel()
    if (!connected) {
      providers.update { it - route }
      return
    }
    followers[route] = scope.launch {
      runCatching {
        durable { client.api.proxy<TopologyEndpointApi>(route).subscribe().collect { provider -> providers.update { it + (route to provider) } } }
      }
    }
  }
}

object WorkspaceServer {
  @JvmStatic
  fun main(args: Array<String>) {
    System.setProperty("java.util.logging.SimpleFormatter.format", "%4\$s %3\$s: %5\$s%6\$s%n")
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val root = Paths.get(option("--root") ?: ".").toAbsolutePath().normalize()
    val workspace = Workspace(root).start(option("--port")?.toInt() ?: 0)
    println("Workspace server on 127.0.0.1:${workspace.port}, root $root, file-system host ${workspace.hostId} (commands: ${WorkspaceConsole.USAGE})")
    val console = WorkspaceConsole(workspace)
    while (true) {
      val line = readlnOrNull() ?: break
      if (line.isNotBlank()) println(runBlocking { console.run(line) })
    }
    // without a console it serves until the process is stopped
    runBlocking { workspace.scope.coroutineContext.job.join() }
  }
}
