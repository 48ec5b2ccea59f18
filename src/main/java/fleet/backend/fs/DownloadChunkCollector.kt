/*
 * Writes each downloaded blob chunk to the output stream and updates the shared progress indicator
 * with the running byte total divided by the file's length.
 */
package fleet.backend.fs

import com.intellij.openapi.progress.ProgressIndicator

import fleet.api.FileAttributes
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.unwrap
import fleet.rpc.core.Blob

import java.io.OutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.runInterruptible

internal class DownloadChunkCollector(
  private val output: OutputStream,
  private val writtenBytes:Ref.DoubleRef,
  private val indicator: ProgressIndicator,
  private val attributes: FileAttributes,
): suspend (RpcResult<Blob, IOError>) -> Unit {

  override suspend fun invoke(result: RpcResult<Blob, IOError>) {
    runInterruptible {
      val bytes = result.unwrap().bytes
      output.write(bytes)
      writtenBytes.element += bytes.size
      // The running total is a double, so the division is floating-point: 512 of 2048 bytes
      // written sets the fraction to 0.25.
      indicator.fraction = writtenBytes.element / attributes.length
    }
  }
}
