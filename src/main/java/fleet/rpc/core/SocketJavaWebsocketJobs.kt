/*
 * Forwards each channel message to the Java WebSocket as a complete frame, awaiting every send
 * before reading the next, and cancels the channel if sending or receiving fails.
 */
package fleet.rpc.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await
import java.net.http.WebSocket
import java.nio.ByteBuffer

internal class SocketJavaWebsocketJobs(
  private val url: String,
  private val ws: WebSocket,
  private val receiveFromBody: ReceiveChannel<WebSocketMessage>,
) {
  suspend fun run() {
    // send messages to the websocket
    try {
      for (message in receiveFromBody) {
        when (message) {
          is WebSocketMessage.Binary -> ws.sendBinary(ByteBuffer.wrap(message.payload), true).await()
          is WebSocketMessage.Text -> ws.sendText(message.payload, true).await()
        }
      }
    }
    catch (e: Throwable) {
      // Cancelling with the failure as cause makes later sends into this channel fail, so its
      // producer learns that delivery stopped.
      receiveFromBody.cancel(CancellationException("Sender failed", e))
    }
    finally {
      if (Socket.logger.isTraceEnabled) {
        Socket.logger.trace("[$url] Sending coroutine finished")
      }
    }
  }
}
