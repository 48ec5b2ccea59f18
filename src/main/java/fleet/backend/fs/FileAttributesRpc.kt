/*
 * Reads a path's attributes as an RPC: followSymlinks is passed to FileAttributesAction, and
 * NioFsApi.ioRpcResult turns the outcome into FileAttributes or IOError.
 */
package fleet.backend.fs

import fleet.api.FileAttributes
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class FileAttributesRpc(private val path: ProtocolPath, private val followSymlinks: Boolean) : () -> RpcResult<FileAttributes, IOError> {
  override fun invoke(): RpcResult<FileAttributes, IOError> = NioFsApi.ioRpcResult(FileAttributesAction(path, followSymlinks))
}
