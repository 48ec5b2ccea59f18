/*
 * Connects Fleet RPC to Ktor websockets over a CIO engine whose HTTPS checks use the JVM default
 * X509 trust manager. ktorTransportFactory wraps ktorWebSocket. On each call, ktorWebSocket builds
 * an HttpClient on the receiver engine, opens the socket and runs body with a transport over that
 * session. It closes the client on every exit, and failures other than cancellation leave as
 * TransportDisconnectedException.
 */
package fleet.rpc.ktor

import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.SocketStats
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportDisconnectedException
import fleet.rpc.core.WebSocketMessage
import fleet.rpc.core.websocketTransportFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import java.security.KeyStore
import java.util.concurrent.CancellationException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.coroutineScope

/**
 * Built once on first use and shared by every engine that httpClientEngine creates.
 */
private val fleetTrustManager: X509TrustManager by lazy {
  val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
  // The cast picks the KeyStore overload of init, and a null store makes the factory fall back to
  // the JVM's default trust anchors.
  factory.init(null as KeyStore?)
  factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}

fun httpClientEngine(): HttpClientEngine {
  return CIO.create {
    https {
      trustManager = fleetTrustManager
    }
  }
}

suspend fun HttpClientEngine.ktorWebSocket(url: String, httpHeaders: Map<String, String> = emptyMap(), stats: SocketStats? = null, body: suspend CoroutineScope.(Transport<WebSocketMessage>) -> Unit) {
  val instantiated = TimeSource.Monotonic.markNow()
  val client = HttpClient(this) {
    // Non-success handshake responses throw, so they reach the Throwable catch below and leave as
    // a TransportDisconnectedException.
    expectSuccess = true
    install(HttpTimeout)
    install(WebSockets) {
      configureWebSockets(stats, url)
    }
  }
  val instantiationDuration = instantiated.elapsedNow()
  KtorTransport.logger.debug { "HttpClient instantiated ($instantiationDuration)" }
  try {
    KtorTransport.logger.info { "Connecting to $url" }
    val connected = System.nanoTime()
    client.webSocket(url, {
      httpHeaders.forEach { (name, value) ->
        headers.append(name, value)
      }
      timeout {
        // The socket stays open for as long as body runs, so no request timeout may cut it off.
        requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
      }
    }) {
      val connectDuration = System.nanoTime() - connected
      // Nanoseconds divided by 1000000 give whole milliseconds, so a 250000000 ns connect logs as
      // 250ms.
      KtorTransport.logger.info { "Connected to $url (${connectDuration / 1000000}ms)" }
      try {
        incoming.consume {
          // the outgoing channel is closed with the failure that ended the transport, if any
          var failure: Throwable? = null
          try {
            coroutineScope {
              webSocketTransport(this@webSocket, url, body)
            }
          }
          catch (t: Throwable) {
            // Recorded so that the close below carries the cause, while on normal return failure
            // stays null and outgoing closes normally.
            failure = t
            throw t
          }
          finally {
            outgoing.close(failure)
          }
        }
      }
      finally {
        // Cancels the session's scope once body is done, whatever the outcome.
        cancel()
      }
    }
  }
  catch (ce: CancellationException) {
    KtorTransport.logger.trace(ce) { "webSocket($url) interrupted by CancellationException" }
    // Cancellation is rethrown unchanged rather than wrapped as a disconnect.
    throw ce
  }
  catch (t: Throwable) {
    KtorTransport.logger.trace(t) { "Leaving webSocket($url) with ${TransportDisconnectedException::class.simpleName}" }
    throw TransportDisconnectedException("Connection failed ($url)", t)
  } finally {
    client.close()
  }
  // Reached only when body returned normally.
  KtorTransport.logger.trace { "Leaving webSocket($url)" }
}

fun HttpClientEngine.ktorTransportFactory(url: String): FleetTransportFactory {
  return websocketTransportFactory { stats, body -> ktorWebSocket(url, stats = stats, body = body) }
}
