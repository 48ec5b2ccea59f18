package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.writeFileAndUnwrap
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream

internal class FsdOutputStream(
  private val baos: ByteArrayOutputStream,
  private val fileAddress: FileAddress,
) : BufferedOutputStream(baos) {
  override fun close() {
    // The write in finally runs even if closing the buffer throws.
    try {
      // Flushes the remaining buffered bytes into baos, so the toByteArray call below sees
      // everything written.
      super.close()
    }
    finally {
      // The whole buffered content is sent to the file system daemon in one write on close.
      fsRpcCall(fileAddress.hostId, MissingFsdStrategy.IOException) { api ->
        api.writeFileAndUnwrap(fileAddress.path, baos.toByteArray())
      }
    }
  }
}
