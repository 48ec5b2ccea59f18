/*
 * Passes each WebSocket frame it processes, unchanged, to an optional logger, but only while
 * BuildConfig.DEV is set. The companion is the factory: install applies the caller's block to a
 * fresh Config and takes its logger.
 */
package fleet.rpc.ktor

import io.ktor.util.AttributeKey
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketExtension
import io.ktor.websocket.WebSocketExtensionFactory
import io.ktor.websocket.WebSocketExtensionHeader

class LogFramesExtension(val logger: ((direction: FrameDirection, frame: Frame) -> Unit)?) : WebSocketExtension<LogFramesExtension.Config> {
  companion object : WebSocketExtensionFactory<Config, LogFramesExtension> {
    override val key: AttributeKey<LogFramesExtension> = AttributeKey("log-frames")
    override fun install(config: Config.() -> Unit): LogFramesExtension {
      return LogFramesExtension(Config().apply(config).logger)
    }

    /**
     * All three flags are false, so the extension claims no reserved frame bits.
     */
    override val rsv1: Boolean = false
    override val rsv2: Boolean = false
    override val rsv3: Boolean = false
  }

  override val factory: WebSocketExtensionFactory<Config, out WebSocketExtension<Config>> = Companion
  override val protocols: List<WebSocketExtensionHeader> = emptyList()

  /**
   * Offers no headers and accepts any negotiation result, so it stays active whatever the peer
   * agreed.
   */
  override fun serverNegotiation(requestedProtocols: List<WebSocketExtensionHeader>): List<WebSocketExtensionHeader> = emptyList()

  override fun clientNegotiation(negotiatedProtocols: List<WebSocketExtensionHeader>): Boolean = true

  override fun processIncomingFrame(frame: Frame): Frame {
    if (BuildConfig.DEV) {
      logger?.invoke(FrameDirection.Incoming, frame)
    }
    // Returned as is, so logging never alters what later stages receive.
    return frame
  }

  override fun processOutgoingFrame(frame: Frame): Frame {
    if (BuildConfig.DEV) {
      logger?.invoke(FrameDirection.Outgoing, frame)
    }
    return frame
  }

  class Config(
    var logger: ((direction: FrameDirection, frame: Frame) -> Unit)? = null
  )
}
