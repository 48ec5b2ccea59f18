package fleet.rpc.ktor

import fleet.rpc.core.SocketStats
import io.ktor.websocket.WebSocketExtensionsConfig

private class KtorWebSocketConfigurer(private val stats: SocketStats?, private val url: String) : (WebSocketExtensionsConfig) -> Unit {
  override fun invoke(wsConfig: WebSocketExtensionsConfig) {
    if (devMode) {
      stats?.let {
        wsConfig.install(MeasureTrafficExtension, measureTrafficConfig(stats))
      }
      wsConfig.install(LogFramesExtension, logFramesConfig(url))
    }
    // Runs whenever stats exist, so in dev mode this installs the traffic extension a second time,
    // with the final config.
    stats?.let {
      wsConfig.install(MeasureTrafficExtension, measureTrafficFinalConfig(stats))
    }
  }
}

/** Installs the WebSocket extensions of a connection to [url]: traffic counting into [stats] and, in dev mode, frame logging. */
fun io.ktor.client.plugins.websocket.WebSockets.Config.configureWebSockets(stats: SocketStats?, url: String) {
  extensions { KtorWebSocketConfigurer(stats, url)(this) }
}
