/*
 * Provides the Ktor WebSocket transport pieces: configuration lambdas that log or count frame
 * traffic, a runner that bridges a client session to a Transport through two buffered channels,
 * and builders for workspace-server endpoint URLs. webSocketTransport owns the pump coroutines and
 * tears them down in a fixed order once its body returns.
 */
package fleet.rpc.ktor

import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.SocketStats
import fleet.rpc.core.Transport
import fleet.rpc.core.WebSocketMessage
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

internal object KtorTransport {
  /**
   * Shared by the traffic and frame logging configurations below.
   */
  val logger: KLogger = KLoggers.logger(KtorTransport::class)
}

/** Development mode: the WebSockets log their frames. */
val devMode: Boolean = java.lang.Boolean.getBoolean("fleet.dev.mode")

object BuildConfig {
  // Read once, when the object is first used; Boolean.getBoolean is true only for a property set
  // to "true", ignoring case.
  val DEV: Boolean = java.lang.Boolean.getBoolean("fleet.build.dev")
}

enum class FrameDirection { Incoming, Outgoing }

/** Logs the size of each frame. */
fun measureTrafficConfig(stats: SocketStats): MeasureTrafficExtension.Config.() -> Unit = {
  onReceive = { KtorTransport.logger.trace { "Received $it bytes (${stats.received.get()} before)" } }
  onSend = { KtorTransport.logger.trace { "Sent $it bytes (${stats.sent.get()} before)" } }
}

/** Counts the bytes of each frame into [stats]. */
fun measureTrafficFinalConfig(stats: SocketStats): MeasureTrafficExtension.Config.() -> Unit = {
  onReceive = { stats.received.addAndGet(it.toLong()) }
  onSend = { stats.sent.addAndGet(it.toLong()) }
}

/**
 * Logs each frame's direction, type and payload size at debug level, tagged with url so that
 * frames of different connections can be told apart.
 */
fun logFramesConfig(url: String): LogFramesExtension.Config.() -> Unit = {
  logger = { direction: FrameDirection, frame: Frame -> KtorTransport.logger.debug { "[$url] $direction ${frame.frameType} ${frame.data.size} bytes" } }
}

/** Runs [body] over the messages of [session]: each message is one frame, fragments joined. */
internal suspend fun CoroutineScope.webSocketTransport(
  session: DefaultClientWebSocketSession,
  url: String,
  body: suspend CoroutineScope.(Transport<WebSocketMessage>) -> Unit,
) {
  val incoming = Channel<WebSocketMessage>(Channel.BUFFERED)
  val outgoing = Channel<WebSocketMessage>(Channel.BUFFERED)
  // Both pumps are children of the calling scope, so they also end with it.
  val receiver = launch { session.receiveLoop(incoming, url) }
  val sender = launch { outgoing.consumeAsFlow().collect(KtorWebSocketSender(session)) }
  try {
    body(Transport(outgoing, incoming))
  }
  finally {
    // Closing first lets the sender's collect finish after flushing what is queued; joining before
    // closing would wait forever. The receiver is cancelled last, since nothing reads incoming any
    // more.
    outgoing.close()
    sender.join()
    receiver.cancel()
  }
}

/**
 * Brackets a bare IPv6 literal: "::1" with 8080 gives "[::1]:8080", while "localhost" or an
 * already bracketed "[::1]" are joined as they are.
 */
private fun hostPort(host: String, port: Int) = if (':' in host && !host.startsWith("[")) "[$host]:$port" else "$host:$port"

/** Where a client with [clientId] connects to the workspace server. */
fun workspaceServerClientEndpoint(host: String, port: Int, clientId: ClientId): String = "ws://${hostPort(host, port)}/rpc/client/${clientId.uid}"

/** Where the provider of [route] connects to the workspace server. */
fun workspaceServerProviderEndpoint(host: String, port: Int, route: UID): String = "ws://${hostPort(host, port)}/rpc/provider/$route"

fun ktorTransportFactory(httpClientEngine: HttpClientEngine, provider: String): FleetTransportFactory =
  httpClientEngine.ktorTransportFactory(provider)
