/*
 * Builds a BackendWorkspace and keeps its connection to the workspace server supervised in a
 * background coroutine. start creates one serialization, HTTP engine, clock set and lifetime
 * source, and shares them between the RPC client and the workspace. It then launches
 * startWorkspaceBody in the maintenance scope and returns without waiting. startWorkspaceBody
 * hands everything to superviseConnection, along with a topology flow that starts as an empty map.
 */
package fleet.backend.workspace

import fleet.rpc.client.ClientId
import fleet.rpc.ktor.httpClientEngine
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.ktor.workspaceServerClientEndpoint
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import fleet.api.HostId
import fleet.rpc.client.FleetClient
import fleet.rpc.core.Serialization
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import io.ktor.client.engine.HttpClientEngine
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import java.net.InetAddress

/** Extracted body of [BackendWorkspace.start]. */
internal suspend fun startWorkspaceBody(
  processId: UID,
  backendHostId: HostId,
  connectionLifetime: LifetimeSource,
  ws: BackendWorkspace,
  workspaceHost: InetAddress,
  workspacePort: Int,
  httpClientEngine: HttpClientEngine,
  backendClocks: BackendClocks,
  json: Serialization,
  client: FleetClient,
  topologyFlow: MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>,
) {
  // A failing child coroutine here does not cancel its siblings, and the call suspends until all
  // children finish.
  supervisorScope {
    superviseConnection(
      processId = processId,
      backendHostId = backendHostId,
      connectionLifetime = connectionLifetime,
      ws = ws,
      workspaceHost = workspaceHost,
      workspacePort = workspacePort,
      httpClientEngine = httpClientEngine,
      backendClocks = backendClocks,
      json = json,
      client = client,
      topologyFlow = topologyFlow,
    )
  }
}

/** Connects to the workspace server at [workspaceHost]:[workspacePort] and keeps the connection up in the background. */
fun BackendWorkspace.Companion.start(workspaceHost: InetAddress, workspacePort: Int, workspaceClientId: ClientId, backendProcessId: UID, backendHostId: HostId): BackendWorkspace {
  // SupervisorJob stops one failed maintenance coroutine from cancelling the others; the handler
  // logs uncaught failures through MaintenanceLogger.
  val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("BackendWorkspace maintenance") +
                                       CoroutineExceptionHandler { _, th -> MaintenanceLogger().error(th, "Workspace maintenance failed") })
  val json = Serialization(RegisterProtocolSerializers)
  val engine = httpClientEngine()
  val clocks = BackendClocks()
  val connectionLifetime = LifetimeSource()
  // hostAddress gives the textual IP, so building the URL needs no name lookup.
  val url = workspaceServerClientEndpoint(workspaceHost.hostAddress, workspacePort, workspaceClientId)
  // The interceptor gets the same clocks instance later given to the workspace.
  val client = FleetClient(maintenanceScope, workspaceClientId, ktorTransportFactory(engine, url), ClientJsonProvider(json),
                           backendClockSyncInterceptor(clocks))
  val ws = BackendWorkspace(engine, clocks, maintenanceScope, connectionLifetime)
  val topologyFlow = MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>(persistentMapOf())
  // The launch is not awaited, so any failure inside reaches the scope's exception handler rather
  // than the caller of start.
  maintenanceScope.launch {
    startWorkspaceBody(backendProcessId, backendHostId, connectionLifetime, ws, workspaceHost, workspacePort, engine, clocks, json,
                       client, topologyFlow)
  }
  return ws
}
