/*
 * Runs receiveLoop and a keep-alive pinger as two coroutines in the caller's scope, sharing one
 * web socket.
 */
package fleet.rpc.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import java.net.http.WebSocket
import java.nio.ByteBuffer

context(CoroutineScope)
internal fun startSocketJobs(
  receiveFromBody: ReceiveChannel<WebSocketMessage>,
  ws: WebSocket,
  url: String,
) {
  launch {
    receiveLoop(receiveFromBody, ws, url)
  }

  // Pings the socket every 30 seconds until the scope ends or sending fails
  launch {
    try {
      // Encoded once; each ping wraps a fresh buffer starting at position zero.
      val ping = "ping".encodeToByteArray()
      while (true) {
        delay(30_000)
        ws.sendPing(ByteBuffer.wrap(ping)).await()
      }
    }
    catch (x: Throwable) {
      // Cancellation also arrives here as a Throwable, so ending the scope is only traced.
      Socket.logger.trace(x) { "Pinger finished with exception" }
    }
  }
}
