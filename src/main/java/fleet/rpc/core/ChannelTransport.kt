package fleet.rpc.core

import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.net.http.WebSocket
import java.util.concurrent.atomic.AtomicLong

/** The route of the workspace server's own services. */
val WORKSPACE_ADDRESS: UID = UID("workspace")

/** A connection as a pair of channels: what is sent to [outgoing] reaches the peer, what the peer sends arrives in [incoming]. */
class Transport<T>(val outgoing: SendChannel<T>, val incoming: ReceiveChannel<T>) {
  fun close(cause: Throwable? = null) {
    outgoing.close(cause)
    incoming.cancel(CancellationException("Transport closed", cause))
  }
}

/** Opens a connection and runs [connect]'s body over it; the connection ends when the body returns. */
interface FleetTransportFactory {
  suspend fun connect(stats: SocketStats? = null, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit)
}

sealed class WebSocketMessage {
  class Text(val payload: String) : WebSocketMessage()
  class Binary(val payload: ByteArray) : WebSocketMessage()
}

/** Bytes counted on a socket. */
class SocketStats {
  val received: AtomicLong = AtomicLong()
  val sent: AtomicLong = AtomicLong()
}

enum class DebugConnectionState { Connect, Disconnect }

internal object Socket {
  val logger: KLogger = KLoggers.logger(Socket::class)
}

private val wireJson = Json { ignoreUnknownKeys = true }

/**
 * A [FleetTransportFactory] over a WebSocket that [open] connects: each [TransportMessage] travels as one JSON text message.
 */
fun websocketTransportFactory(
  open: suspend (SocketStats?, suspend CoroutineScope.(Transport<WebSocketMessage>) -> Unit) -> Unit,
): FleetTransportFactory = object : FleetTransportFactory {
  override suspend fun connect(stats: SocketStats?, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) {
    open(stats) { socket -> transportMessages(socket, body) }
  }
}

/** Runs [body] over messages that travel on [socket] as JSON text. */
suspend fun transportMessages(socket: Transport<WebSocketMessage>, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) {
  coroutineScope {
    val outgoing = Channel<TransportMessage>(Channel.BUFFERED)
    val incoming = Channel<TransportMessage>(Channel.BUFFERED)
    val writer = launch {
      try {
        for (message in outgoing) {
          socket.outgoing.send(WebSocketMessage.Text(wireJson.encodeToString(TransportMessage.serializer(), message)))
        }
        socket.outgoing.close()
      }
      catch (e: Throwable) {
        outgoing.cancel(CancellationException("Socket closed", e))
        throw e
      }
    }
    val reader = launch {
      try {
        for (message in socket.incoming) {
          if (message is WebSocketMessage.Text) incoming.send(wireJson.decodeFromString(TransportMessage.serializer(), message.payload))
        }
        incoming.close()
      }
      catch (e: Throwable) {
        incoming.close(e as? TransportDisconnectedException ?: TransportDisconnectedException("Receiving failed", e))
      }
    }
    try {
      body(Transport(outgoing, incoming))
    }
    finally {
      outgoing.close()
      reader.cancel()
      writer.join()
    }
  }
}

internal suspend fun receiveLoop(receiveFromBody: ReceiveChannel<WebSocketMessage>, ws: WebSocket, url: String) =
  SocketJavaWebsocketJobs(url, ws, receiveFromBody).run()

internal suspend fun CoroutineScope.runBody(body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit, transport: Transport<TransportMessage>) =
  body(transport)

internal suspend fun awaitDisconnectCommand(control: StateFlow<DebugConnectionState>) {
  control.first { it == DebugConnectionState.Disconnect }
}
