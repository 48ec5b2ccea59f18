/*
 * Runs the RPC stack end to end. A ktor CIO server on a loopback port plays the workspace server
 * and relays websocket sessions through a ServerRequestDispatcher. A FleetService connects as the
 * provider of TestApi on a random route, and a FleetClient calls it through a proxy.
 * withConnection builds this setup for each test, waits for the provider before it creates the
 * client, and cancels everything at the end. The service records provider-side effects in the
 * class's deferreds, and the tests await those instead of sleeping. One test skips the sockets and
 * connects a direct client to the dispatcher in the same process.
 */
package fleet.rpc

import fleet.rpc.client.ClientId
import fleet.rpc.client.FleetClient
import fleet.rpc.client.RpcClientDisconnectedException
import fleet.rpc.client.ProxyApiService
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.client.durable
import fleet.rpc.client.proxy
import fleet.rpc.core.Blob
import fleet.rpc.core.RemoteCallException
import fleet.rpc.core.RemoteObject
import fleet.rpc.core.RpcMessage
import fleet.rpc.core.Serialization
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.SocketStats
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.ktor.httpClientEngine
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.ktor.workspaceServerClientEndpoint
import fleet.rpc.ktor.workspaceServerProviderEndpoint
import fleet.rpc.server.EndpointKind
import fleet.rpc.server.FleetService
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.withDirectRpcClient
import fleet.util.channels.channels
import fleet.util.UID
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import workspace.routeThrough
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Returned by TestApi.counter. The client's calls on it reach the provider's single instance,
 * which is why the count goes 1 and then 2 across two calls.
 */
interface Counter : RemoteObject {
  suspend fun increment(): Int
}

/**
 * Each method exercises one kind of value crossing the connection: a nullable argument, a returned
 * flow, a returned remote object, blob and channel arguments, a thrown error, a call that never
 * returns, a call that stalls on its first attempt, and a send channel together with a returned
 * deferred.
 */
interface TestApi : FleetApi {
  suspend fun greet(name: String, times: Int?): String
  suspend fun count(n: Int): Flow<Int>
  suspend fun counter(name: String): Counter
  suspend fun upload(header: Blob, chunks: ReceiveChannel<Blob>): Int
  suspend fun fail(message: String): Int
  suspend fun hang()
  suspend fun attempt(): Int
  suspend fun fill(n: Int, into: SendChannel<Int>): Deferred<Int>
}

class RpcOverWebSocketTest {
  /**
   * These are completed on the provider side so that a test can await an effect on the other end
   * of the connection. JUnit creates a new instance for each test method, so no state carries over
   * between tests.
   */
  private val disposed = CompletableDeferred<String>()
  private val hanging = CompletableDeferred<Unit>()
  private val hangCancelled = CompletableDeferred<Throwable>()
  private val attempts = AtomicInteger()
  private val attemptStarted = CompletableDeferred<Unit>()
  private val serverMeta = CompletableDeferred<String?>()
  private val clientMeta = CompletableDeferred<String?>()
  /**
   * Holds the server-side websocket sessions keyed by the client id taken from the URL. The
   * durable test cancels one of them to drop a client's connection from the server end.
   */
  private val clientSessions = ConcurrentHashMap<UID, DefaultWebSocketServerSession>()

  private inner class CounterImpl(name: String) : Counter {
    // The random UID gives two counters with the same name distinct paths.
    override val path = "counter#$name#${UID.random()}"
    private var count = 0
    override suspend fun increment() = ++count
    // The test compares this path with the proxy's path to confirm that the dispose call reached
    // this very object.
    override suspend fun clientDispose() { disposed.complete(path) }
  }

  private val service = object : TestApi {
    override suspend fun greet(name: String, times: Int?) = "hello $name".repeat(times ?: 1)
    override suspend fun count(n: Int): Flow<Int> = flow { for (i in 1..n) emit(i) }
    override suspend fun counter(name: String): Counter = CounterImpl(name)
    override suspend fun upload(header: Blob, chunks: ReceiveChannel<Blob>): Int {
      var size = header.bytes.size
      for (chunk in chunks) size += chunk.bytes.size
      return size
    }
    override suspend fun fail(message: String): Int = throw IllegalStateException(message)
    override suspend fun hang() {
      // hanging completes first, so the test cancels only once the call is really running on the
      // provider. The catch stores whatever ended the call and rethrows it so that the
      // cancellation goes on.
      try {
        hanging.complete(Unit)
        awaitCancellation()
      }
      catch (e: Throwable) {
        hangCancelled.complete(e)
        throw e
      }
    }
    override suspend fun fill(n: Int, into: SendChannel<Int>): Deferred<Int> {
      for (i in 1..n) into.send(i)
      into.close()
      return CompletableDeferred(n)
    }
    // The first call parks forever so that the test can drop the connection during it. Any later
    // call returns its attempt number, which is 2 for the retry made by durable.
    override suspend fun attempt(): Int {
      val attempt = attempts.incrementAndGet()
      if (attempt == 1) {
        attemptStarted.complete(Unit)
        awaitCancellation()
      }
      return attempt
    }
  }

  private val serialization = Serialization()

  /** The provider copies the request's meta "probe" into its result; the client's interceptor adds and reads it. */
  private val metaMiddleware = object : RpcExecutorMiddleware {
    override suspend fun execute(request: RpcMessage.CallRequest, next: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage {
      val probe = request.meta["probe"]
      serverMeta.complete(probe?.let { (it as JsonPrimitive).content })
      val result = next(request)
      // The probe is added only to a successful CallResult when the request carried one. Errors
      // and other replies pass through unchanged.
      return if (result is RpcMessage.CallResult && probe != null) result.copy(meta = result.meta + ("probe" to probe)) else result
    }
  }

  private val interceptor = object : RpcInterceptor {
    // Every outgoing call gets the probe "clock-42". The middleware echoes it back, and
    // interceptCallResult stores what returned.
    override suspend fun interceptCallRequest(request: RpcMessage.CallRequest) = request.copy(meta = request.meta + ("probe" to JsonPrimitive("clock-42")))
    override suspend fun interceptCallResult(displayName: String, result: RpcMessage.CallResult) {
      clientMeta.complete(result.meta["probe"]?.let { (it as JsonPrimitive).content })
    }
  }

  /** A workspace server on loopback, a provider of [TestApi] and a client; [body] gets the client's proxy. */
  private fun withConnection(body: suspend CoroutineScope.(TestApi, FleetClient) -> Unit) = runBlocking {
    val providerRoute = UID.random()
    val providerConnected = CompletableDeferred<Unit>()
    // The dispatcher calls this on connection changes. Only the provider's route becoming
    // connected completes providerConnected, so a client call cannot run before the route is
    // served, which would fail as a disconnect.
    val dispatcher = ServerRequestDispatcher { route, _, _, connected -> if (route == providerRoute && connected) providerConnected.complete(Unit) }
    // Port 0 lets the OS choose a free port, and the real port is read from the connector
    // afterwards.
    val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
      install(WebSockets)
      routing {
        webSocket("/rpc/client/{id}") {
          val route = UID(call.parameters["id"]!!)
          // The session is stored before routeThrough, which runs for as long as the connection
          // lasts.
          clientSessions[route] = this
          routeThrough(dispatcher, route, EndpointKind.Client)
        }
        webSocket("/rpc/provider/{route}") { routeThrough(dispatcher, UID(call.parameters["route"]!!), EndpointKind.Provider) }
      }
    }.start()
    val port = server.resolvedConnectors().first().port
    try {
      // Bounds the whole test so that a hung call fails after 30 seconds instead of blocking the
      // build.
      withTimeout(30_000) {
        coroutineScope {
          val provider = launch {
            FleetService.service(
              route = providerRoute,
              clientTransportFactory = ktorTransportFactory(httpClientEngine = httpClientEngine(), provider = workspaceServerProviderEndpoint("127.0.0.1", port, providerRoute)),
              clientSerializerFactory = { serialization },
              serviceRegistry = { path -> if (path == TestApi::class.qualifiedName) ServiceImplementation(TestApi::class, service) else null },
              clientLongLiveInterceptor = metaMiddleware,
            )
          }
          // Waits until the provider has registered with the dispatcher before the client is
          // created.
          providerConnected.await()
          val clientId = ClientId(UID.random())
          val url = workspaceServerClientEndpoint("127.0.0.1", port, clientId)
          // The short reconnect delay keeps the durable test's reconnection quick.
          val client = FleetClient(this, clientId, httpClientEngine().ktorTransportFactory(url), { serialization }, interceptor, reconnectDelayMs = 50)
          body(client.api.proxy<TestApi>(providerRoute), client)
          // Cancelling both jobs lets coroutineScope return, because otherwise it would wait on
          // the client and the provider, which keep running.
          client.job.cancelAndJoin()
          provider.cancelAndJoin()
        }
      }
    }
    finally {
      // Runs even after a failure or timeout, so the server never outlives the test.
      server.stop(0, 0)
    }
  }

  @Test
  fun `a direct client in the dispatcher's process calls a provider`() = runBlocking {
    val dispatcher = ServerRequestDispatcher(null)
    val route = UID.random()
    val provider = launch {
      // The two pairs form an in-memory pipe: the dispatcher writes to toProvider and reads
      // fromProvider, while the provider's transport reads providerReceive and writes
      // providerSend.
      val (toProvider, providerReceive) = channels<TransportMessage>()
      val (providerSend, fromProvider) = channels<TransportMessage>()
      launch { dispatcher.handleConnection(route, EndpointKind.Provider, "provider", toProvider, fromProvider) }
      // This factory hands the in-memory pipe to the service instead of opening a socket.
      val factory = object : FleetTransportFactory {
        override suspend fun connect(stats: SocketStats?, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) =
          coroutineScope { body(Transport(providerSend, providerReceive)) }
      }
      FleetService.service(route, factory, { serialization }, { ServiceImplementation(TestApi::class, service) })
    }
    withTimeout(10_000) {
      // With a null callback there is no connect signal, so the test polls until the dispatcher
      // lists the provider's route.
      while (dispatcher.connections[route] == null) delay(10)
      dispatcher.withDirectRpcClient({ serialization }, RpcInterceptor) { client ->
        assertEquals("hello d", ProxyApiService(client).proxy<TestApi>(route).greet("d", 1))
      }
    }
    provider.cancelAndJoin()
  }

  @Test
  fun `a call with arguments returns its result`() = withConnection { api, _ ->
    assertEquals("hello ahello a", api.greet("a", 2))
    // A null times falls back to 1 in the service.
    assertEquals("hello b", api.greet("b", null))
  }

  @Test
  fun `a returned flow is read to its end across several credit refills`() = withConnection { api, _ ->
    assertEquals((1..100).toList(), api.count(100).toList())
  }

  @Test
  fun `a returned remote object is called and then disposed`() = withConnection { api, _ ->
    val counter = api.counter("c")
    assertEquals(1, counter.increment())
    assertEquals(2, counter.increment())
    // After the dispose the provider's clientDispose has run, and any further call on the proxy
    // fails with RemoteCallException.
    counter.clientDispose()
    assertEquals(counter.path, disposed.await())
    // The provider no longer serves it.
    assertThrows<RemoteCallException> { runBlocking { counter.increment() } }
  }

  @Test
  fun `a blob and a receive channel travel as arguments`() = withConnection { api, _ ->
    val chunks = Channel<Blob>()
    launch {
      // The chunks are 0 to 39 bytes long. With the 3-byte header the expected total is 3 + 780 =
      // 783.
      repeat(40) { chunks.send(Blob(ByteArray(it))) }
      chunks.close()
    }
    assertEquals(3 + (0 until 40).sum(), api.upload(Blob(byteArrayOf(1, 2, 3)), chunks))
  }

  @Test
  fun `the provider fills a send channel argument and completes a returned deferred`() = withConnection { api, _ ->
    val into = Channel<Int>(Channel.UNLIMITED)
    val done = api.fill(50, into)
    // toList ends only because the provider closed the channel after its 50 sends.
    assertEquals((1..50).toList(), into.toList())
    assertEquals(50, done.await())
  }

  /**
   * The random route has no provider, so the call fails as a disconnect rather than as a
   * RemoteCallException.
   */
  @Test
  fun `a call to a route that nobody serves fails as a disconnect`() = withConnection { _, client ->
    assertThrows<RpcClientDisconnectedException> { runBlocking { client.api.proxy<TestApi>(UID.random()).greet("x", 1) } }
  }

  @Test
  fun `an error in the service reaches the caller`() = withConnection { api, _ ->
    val e = assertThrows<RemoteCallException> { runBlocking { api.fail("boom") } }
    assertEquals(IllegalStateException::class.java.name, e.className)
    assertTrue(e.message!!.contains("boom"))
    // A failed call leaves the connection usable for the next one.
    assertEquals("hello c", api.greet("c", 1))
  }

  @Test
  fun `cancelling the caller cancels the call`() = withConnection { api, _ ->
    val caller = launch { api.hang() }
    // Cancelling before the call has started on the provider would not exercise cancellation
    // reaching the service.
    hanging.await()
    caller.cancelAndJoin()
    assertTrue(hangCancelled.await() is kotlinx.coroutines.CancellationException)
  }

  @Test
  fun `durable runs its body again across a dropped connection`() = withConnection { api, client ->
    val result = async {
      // durable runs its body again after the connection drops, and the first attempt never
      // returns.
      durable { api.attempt() }
    }
    attemptStarted.await()
    // Cancelling the server-side session drops the client's connection mid-call. The retry is the
    // service's second attempt and returns 2.
    clientSessions.getValue(client.clientId.uid).cancel()
    assertEquals(2, result.await())
  }

  @Test
  fun `an interceptor's meta reaches the provider and comes back`() = withConnection { api, _ ->
    api.greet("m", 1)
    // Both deferreds show the probe went out in the request and came back in the result.
    assertEquals("clock-42", serverMeta.await())
    assertEquals("clock-42", clientMeta.await())
  }
}
