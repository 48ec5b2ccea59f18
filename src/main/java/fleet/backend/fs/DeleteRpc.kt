/*
 * Wraps DeleteAction in an RPC, forwarding path and recursive unchanged and returning the
 * Unit-or-IOError result from NioFsApi.ioRpcResult.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class DeleteRpc(private val path: ProtocolPath, private val recursive: Boolean) : () -> RpcResult<Unit, IOError> {
  override fun invoke(): RpcResult<Unit, IOError> = NioFsApi.ioRpcResult(DeleteAction(path, recursive))
}
