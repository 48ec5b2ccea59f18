/*
 * Streams a file's bytes into a send channel on a background IO coroutine, returning once the read
 * is launched with the completion-handler handle as its result.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.backend.workspace.globalFleetConnection
import fleet.rpc.core.Blob
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.SendChannel

internal class ReadFileWithAttributes(
  private val path: ProtocolPath,
  private val byteStream: SendChannel<RpcResult<Blob, IOError>>,
) : () -> RpcResult<DisposableHandle, IOError> {
  override fun invoke(): RpcResult<DisposableHandle, IOError> = NioFsApi.ioRpcResult {
    // Opening happens before the launch, so an open failure raises here on the caller's thread,
    // not inside the coroutine.
    val stream = Files.newInputStream(path.toNio()).buffered()
    // The read runs in the connection's scope and keeps going after invoke returns.
    globalFleetConnection.getScope().launch(Dispatchers.IO) {
      NioFsApi.readFileSuspend(byteStream, stream)
    }.invokeOnCompletion {
      // Release the file and end the stream however the read finished
      stream.close()
      byteStream.close()
    }
  }
}
