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
