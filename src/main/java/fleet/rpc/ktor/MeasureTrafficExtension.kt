/*
 * Measures WebSocket traffic by reporting the payload size of every frame to optional callbacks,
 * leaving each frame unchanged. The companion factory turns a Config block into an instance that
 * holds a receive callback and a send callback. Ktor then passes incoming and outgoing frames
 * through the matching process method. All three RSV bits are false and no protocol headers are
 * offered, so nothing about the extension appears in the handshake or on the wire.
 */
package fleet.rpc.ktor

import io.ktor.util.AttributeKey
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketExtension
import io.ktor.websocket.WebSocketExtensionFactory
import io.ktor.websocket.WebSocketExtensionHeader

class MeasureTrafficExtension(
  private val onReceive: ((Int) -> Unit)?,
  private val onSend: ((Int) -> Unit)?
) : WebSocketExtension<MeasureTrafficExtension.Config> {
  companion object : WebSocketExtensionFactory<Config, MeasureTrafficExtension> {
    override val key: AttributeKey<MeasureTrafficExtension> = AttributeKey("measure-traffic")

    override val rsv1: Boolean
      get() = false

    override val rsv2: Boolean
      get() = false

    override val rsv3: Boolean
      get() = false

    /**
     * The builder runs on a fresh Config, and only its two callbacks are copied into the new
     * instance.
     */
    override fun install(config: Config.() -> Unit): MeasureTrafficExtension {
      val cfg = Config()
      cfg.config()
      return MeasureTrafficExtension(cfg.onReceive, cfg.onSend)
    }
  }

  override val factory: WebSocketExtensionFactory<Config, out WebSocketExtension<Config>> = Companion

  override val protocols: List<WebSocketExtensionHeader> = emptyList()

  /**
   * Always accepting keeps measurement active whatever the server agreed to, since nothing here
   * needs peer support.
   */
  override fun clientNegotiation(negotiatedProtocols: List<WebSocketExtensionHeader>): Boolean = true

  override fun serverNegotiation(
    requestedProtocols: List<WebSocketExtensionHeader>
  ): List<WebSocketExtensionHeader> = emptyList()

  override fun processIncomingFrame(frame: Frame): Frame {
    // Only payload bytes are counted, not frame headers; a text frame "hello" reports 5.
    if (onReceive != null) onReceive.invoke(frame.data.size)
    return frame
  }

  override fun processOutgoingFrame(frame: Frame): Frame {
    if (onSend != null) onSend.invoke(frame.data.size)
    return frame
  }

  class Config(var onReceive: ((Int) -> Unit)? = null, var onSend: ((Int) -> Unit)? = null)
}
