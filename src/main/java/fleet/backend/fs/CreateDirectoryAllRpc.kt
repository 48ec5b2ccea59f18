/*
 * Runs CreateDirectoryAllAction through NioFsApi.ioRpcResult so that directory creation returns an
 * RpcResult to the caller.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class CreateDirectoryAllRpc(private val path: ProtocolPath) : () -> RpcResult<Unit, IOError> {
  override fun invoke(): RpcResult<Unit, IOError> = NioFsApi.ioRpcResult(CreateDirectoryAllAction(path))
}
