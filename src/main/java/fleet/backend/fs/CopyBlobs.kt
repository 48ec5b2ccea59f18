/*
 * Writes the bytes of each blob received from the channel to the stream, in arrival order, until
 * the channel closes.
 */
package fleet.backend.fs

import fleet.rpc.core.Blob

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.runInterruptible

// A null channel writes nothing.
internal suspend fun ReceiveChannel<Blob>?.copyBlobs(
  outputStream: OutputStream
) = this?.consumeEach { blob ->
  runInterruptible(Dispatchers.IO) {
    // The blocking write runs on the IO dispatcher, and cancelling the coroutine interrupts it.
    outputStream.write(blob.bytes)
  }
}
