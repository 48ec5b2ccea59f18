/*
 * Turns the session's incoming frames into whole messages for a channel consumer. A message that
 * spans several frames is buffered and joined when its final frame arrives. When the incoming
 * stream ends, the channel is closed normally, and when anything throws, it is closed with a
 * TransportDisconnectedException.
 */
package fleet.rpc.ktor

import fleet.rpc.core.TransportDisconnectedException
import fleet.rpc.core.WebSocketMessage
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.SendChannel

internal suspend fun DefaultClientWebSocketSession.receiveLoop(
  sendToBody: SendChannel<WebSocketMessage>,
  url: String,
) {
  try {
    try {
      val binaryFragments = mutableListOf<ByteArray>()
      val textBuffer = mutableListOf<ByteArray>()
      for (frame in incoming) {
        // a message is buffered while it spans several frames
        val fragmented = textBuffer.isNotEmpty() || binaryFragments.isNotEmpty() || !frame.fin
        when (frame) {
          is Frame.Binary -> {
            // If text fragments are still pending, this throws, and the catch below turns that
            // into a failed close of the channel.
            check(textBuffer.isEmpty()) { "Interleaved binary and text frames" }
            if (!fragmented) {
              sendToBody.send(WebSocketMessage.Binary(frame.data))
            }
            else {
              binaryFragments += frame.data
              if (frame.fin) {
                // For example, fragments [1,2] and [3], with fin set only on the second, are sent
                // as one message [1,2,3].
                val fragment = binaryFragments.reduce { a, b -> a + b }
                binaryFragments.clear()
                sendToBody.send(WebSocketMessage.Binary(fragment))
              }
            }
          }
          is Frame.Text -> {
            check(binaryFragments.isEmpty()) { "Interleaved binary and text frames" }
            if (!fragmented) {
              sendToBody.send(WebSocketMessage.Text(frame.data.decodeToString()))
            }
            else {
              textBuffer += frame.data
              if (frame.fin) {
                // Joining the bytes before decoding keeps a multi-byte character that is split
                // between frames intact.
                val chunk = textBuffer.reduce { a, b -> a + b }.decodeToString()
                sendToBody.send(WebSocketMessage.Text(chunk))
                textBuffer.clear()
              }
            }
          }
          else -> {}
        }
      }
      // The close reason is awaited only when info logging is on.
      if (KtorTransport.logger.isInfoEnabled) {
        KtorTransport.logger.info("Connection to $url closes with reason ${closeReason.await()}")
      }
      sendToBody.close()
    }
    catch (e: Throwable) {
      if (KtorTransport.logger.isDebugEnabled) {
        KtorTransport.logger.debug(e, "[$url] Receiving coroutine failed")
      }
      // Any failure, including the interleaving checks, reaches the consumer as this exception
      // rather than as a plain close.
      sendToBody.close(TransportDisconnectedException("Receiving coroutine failed", e))
    }
  }
  finally {
    if (KtorTransport.logger.isTraceEnabled) {
      KtorTransport.logger.trace("[$url] Receiving coroutine finished")
    }
  }
}
