/*
 * Reads the next chunk of at most 8 KiB; at end of stream the Blob is empty.
 */
package fleet.backend.fs

import fleet.rpc.core.Blob
import java.io.BufferedInputStream

internal class ReadFileSuspendBuffer(
  private val inStream: BufferedInputStream,
): () -> Blob {
  override fun invoke(): Blob {
    return Blob(inStream.readNBytes(8 * 1024))
  }
}
