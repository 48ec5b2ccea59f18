/*
 * Wraps the file-reading launch as a task whose result is only Unit or an IOError; the file's
 * bytes reach the caller through the channel instead.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel

internal class ReadFileTask(
  private val path: ProtocolPath,
  private val byteStream: SendChannel<RpcResult<Blob, IOError>>,
): () -> RpcResult<Unit, IOError> {
  override fun invoke(): RpcResult<Unit, IOError> = NioFsApi.ioRpcResult(ReadFileLaunch(path, byteStream))
}
