/*
 * Opens the file on the calling thread, then streams its contents into the channel from an IO
 * coroutine on the global connection scope.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.backend.workspace.globalFleetConnection
import fleet.rpc.core.Blob
import java.io.BufferedInputStream
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

internal class ReadFileLaunch(
  private val path: ProtocolPath,
  private val byteStream: SendChannel<RpcResult<Blob, IOError>>,
): () -> Unit {
  override fun invoke() {
    Files.newInputStream(path.toNio()).buffered().let { inStream ->
      globalFleetConnection.getScope().launch(Dispatchers.IO) {
        NioFsApi.readFileSuspend(byteStream, inStream)
      }.invokeOnCompletion {
        inStream.close()
        byteStream.close()
      }
    }
  }
}
