/*
 * Runs the symlink read through NioFsApi.ioRpcResult, which gives an RpcResult holding either the
 * target path or an IOError.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class ReadSymlinkCall(private val path: ProtocolPath) : () -> RpcResult<ProtocolPath, IOError> {
  override fun invoke(): RpcResult<ProtocolPath, IOError> =
    NioFsApi.ioRpcResult(ReadSymlinkAction(path))
}
