/*
 * Exposes a port on the given host on a local port by blocking on the global fleet connection,
 * waiting for that host's TCP socket service and starting a TCP proxy to it. The proxy lives until
 * the disposable is disposed, and its messages go to debug logging.
 */
package fleet.backend.target

import com.intellij.execution.ExecutionException
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import fleet.api.HostId
import fleet.api.TCPSocketApi
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.backend.workspace.runBlocking
import fleet.net.TcpProxyMessage
import fleet.net.startTcpProxyServer
import fleet.util.logging.KLoggers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

private val logger by lazy { KLoggers.logger { "fleet.backend.target.FleetBackendNetwork" } }

@Throws(ExecutionException::class)
fun publishFsdPortForBackend(hostId: HostId, fsdPort: Int, disposable: Disposable, localPort: Int? = null): Int {
  logger.info { "publishing port $fsdPort for backend" }
  return runBlocking(globalFleetConnection) { connection ->
    val reporters = Channel<TcpProxyMessage>()
    val tcpSocketApi = connection.waitForServiceWithTimeout(TCPSocketApi::class, hostId)
    val tcpProxyServer = startTcpProxyServer(
      connection.scope,
      tcpSocketApi,
      fsdPort,
      localPort,
      reporters
    )
    // The proxy runs in the connection scope, so this cancellation ties its lifetime to the
    // caller's disposable.
    Disposer.register(disposable) {
      tcpProxyServer.job.cancel()
    }
    // The reporters channel has no buffer, so without this consumer the proxy would suspend on
    // each message it sends.
    launch(globalFleetConnection) {
      reporters.consumeEach {
        logger.debug { it }
      }
    }
    logger.info { "published port $fsdPort as ${tcpProxyServer.localPort}" }
    tcpProxyServer.localPort
  }
}
