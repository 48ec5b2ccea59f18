/*
 * Lists a directory as an RPC: withAttrs goes to ListDirectoryAction, and NioFsApi.ioRpcResult
 * returns the FileInfo list or an IOError.
 */
package fleet.backend.fs

import fleet.api.FileInfo
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class ListDirectoryRpc(private val path: ProtocolPath, private val withAttrs: Boolean) : () -> RpcResult<List<FileInfo>, IOError> {
  override fun invoke(): RpcResult<List<FileInfo>, IOError> = NioFsApi.ioRpcResult(ListDirectoryAction(path, withAttrs))
}
