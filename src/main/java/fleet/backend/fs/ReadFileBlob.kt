/*
 * Sends a virtual file's content into an RPC result channel by opening an input stream through
 * FleetBackendFsApi and passing it to writeAllBlobIOError on the channel.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.writeAllBlobIOError
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel
import kotlin.io.use

internal suspend fun FleetBackendFsApi.readFileBlob(
  file: VirtualFile,
  byteStream: SendChannel<RpcResult<Blob, IOError>>
): Unit {
  // use closes the stream whether writing completes or throws.
  openInputStream(file).use { inputStream ->
    byteStream.writeAllBlobIOError(inputStream)
  }
}
