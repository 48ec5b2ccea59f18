/*
 * Copies bytes from a ByteReadChannel into a Blob channel until end of stream, logs errors other
 * than cancellation, and then closes both sides.
 */
package fleet.net

import fleet.rpc.core.Blob
import io.ktor.utils.io.ByteReadChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

internal suspend fun relayInternetToFsd(fromInternet: ByteReadChannel, toFsd: Channel<Blob>) {
  try {
    val byteArray = ByteArray(8192)
    while (true) {
      val n = fromInternet.readAvailable(byteArray, 0, byteArray.size)
      if (n == -1)
        break
      // Copies only the n bytes just read, because the buffer is reused on each pass.
      toFsd.send(Blob(byteArray.sliceArray(0..<n)))
    }
  } catch (ce: CancellationException) {
    throw ce
  } catch (e: Throwable) {
    if (logger.isErrorEnabled)
      logger.error(e) { "Error on internet to fsd transport" }
  } finally {
    toFsd.close()
    fromInternet.cancel(null)
  }
}
