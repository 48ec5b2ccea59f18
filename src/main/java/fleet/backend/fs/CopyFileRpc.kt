/*
 * Copies source to target as an RPC, delegating to NioCopyFileAction and letting
 * NioFsApi.ioRpcResult build the Unit-or-IOError result.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class CopyFileRpc(private val source: ProtocolPath, private val target: ProtocolPath) : () -> RpcResult<Unit, IOError> {
  override fun invoke(): RpcResult<Unit, IOError> = NioFsApi.ioRpcResult(NioCopyFileAction(source, target))
}
