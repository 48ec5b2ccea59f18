/*
 * Relays local TCP clients through a socket that the API opens on the host. startTcpProxyServer
 * binds the listener and launches an accept loop. Each accepted client gets its own child
 * coroutine running relayConnection, which opens the remote socket and then pumps both directions
 * at once. Because the relays are children of the accept job, cancelling that job ends them all.
 * Finally blocks close the listener, the selector and each client socket.
 */
package fleet.net

import fleet.api.TCPSocketApi
import fleet.rpc.core.Blob
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal val logger by lazy(TcpProxyLoggerFactory)

sealed class TcpProxyMessage {
  /** The local client at [hostname]:[port] is no longer relayed. */
  data class RemoveConnection(val hostname: String, val port: Int) : TcpProxyMessage()
}

/**
 * localPort is the port actually bound, which may differ from the one requested.
 */
class TcpProxyServer(val job: Job, val localPort: Int)

/**
 * Listens on localhost at [localPort] (a free port when null) and relays each client to a socket that [tcpSocketApi]
 * opens on [fsdPort] of its host. Cancelling [TcpProxyServer.job] stops the listener and all relays.
 */
fun startTcpProxyServer(
  scope: CoroutineScope,
  tcpSocketApi: TCPSocketApi,
  fsdPort: Int,
  localPort: Int?,
  reporters: SendChannel<TcpProxyMessage>,
): TcpProxyServer {
  val selector = SelectorManager(Dispatchers.IO)
  val server = aSocket(selector).tcp().bind("localhost", localPort ?: 0)
  val job = scope.launch {
    try {
      while (true) {
        val socket = server.accept()
        launch { relayConnection(socket, tcpSocketApi, fsdPort, reporters) }
      }
    }
    finally {
      server.close()
      selector.close()
    }
  }
  /**
   * Read after binding, so when localPort was null (bound as port 0) this is the port the OS
   * chose.
   */
  return TcpProxyServer(job, (server.localAddress as InetSocketAddress).port)
}

private suspend fun relayConnection(socket: Socket, tcpSocketApi: TCPSocketApi, fsdPort: Int, reporters: SendChannel<TcpProxyMessage>) {
  try {
    // Both channels are rendezvous channels: each send waits until the other side receives it.
    val toFsd = Channel<Blob>()
    val fromFsd = Channel<Blob>()
    try {
      tcpSocketApi.openSocket(fsdPort, toFsd, fromFsd)
    }
    catch (e: CancellationException) {
      // Cancellation passes through. Any other failure to open is logged and drops only this
      // client, whose socket the outer finally still closes.
      throw e
    }
    catch (e: Throwable) {
      logger.warn(e) { "Cannot open port $fsdPort on the host" }
      return
    }
    // Returns only when both directions have finished, so the socket is not closed while either
    // one still uses it.
    coroutineScope {
      launch { relayInternetToFsd(socket.openReadChannel(), toFsd) }
      forwardFsdToInternet(fromFsd, reporters, socket.remoteAddress as InetSocketAddress, socket.openWriteChannel(autoFlush = true))
    }
  }
  finally {
    socket.close()
  }
}
