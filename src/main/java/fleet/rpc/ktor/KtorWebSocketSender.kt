/*
 * Turns each emitted WebSocketMessage into a single final Ktor frame, binary unchanged and text as
 * UTF-8 bytes, and queues it on the client session's outgoing channel.
 */
package fleet.rpc.ktor

import fleet.rpc.core.WebSocketMessage
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlin.text.Charsets
import kotlinx.coroutines.flow.FlowCollector

internal class KtorWebSocketSender(private val webSocketSession: DefaultClientWebSocketSession) : FlowCollector<WebSocketMessage> {
  override suspend fun emit(value: WebSocketMessage) {
    val frame = when (value) {
      is WebSocketMessage.Binary -> Frame.Binary(fin = true, value.payload)
      is WebSocketMessage.Text -> Frame.Text(fin = true, value.payload.toByteArray(Charsets.UTF_8))
    }
    // Channel send may suspend until the frame is accepted, so a collecting flow waits here.
    webSocketSession.outgoing.send(frame)
  }
}
