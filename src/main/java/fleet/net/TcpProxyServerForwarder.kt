/*
 * Pumps each fsd blob into the internet byte channel until fsd closes, then reports the removed
 * connection and closes both sides.
 */
package fleet.net

import fleet.rpc.core.Blob
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach

internal suspend fun forwardFsdToInternet(
  fromFsd: Channel<Blob>,
  connectionNotifier: SendChannel<TcpProxyMessage>?,
  remoteAddress: InetSocketAddress,
  toInternet: ByteWriteChannel,
) {
  try {
    try {
      fromFsd.consumeEach { blob ->
        toInternet.writeFully(blob.bytes, 0, blob.bytes.size)
      }
    }
    catch (e: CancellationException) {
      // Rethrown so cancellation propagates instead of being swallowed by the catch below.
      throw e
    }
    catch (t: Throwable) {
      // Transport failures are logged and end the forwarding without propagating
      logger.error(t) { "Error on fsd to internet transport" }
    }
    finally {
      // Runs after success, failure or cancellation; a null notifier skips the report.
      connectionNotifier?.send(TcpProxyMessage.RemoveConnection(remoteAddress.hostname, remoteAddress.port))
    }
  }
  finally {
    // The outer finally still closes both channels if the notification send throws.
    fromFsd.cancel()
    toInternet.close(null)
  }
}
