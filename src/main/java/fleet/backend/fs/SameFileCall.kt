/*
 * Passes the same-file check to NioFsApi.ioRpcResult, which gives an RpcResult holding either the
 * Boolean or an IOError.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class SameFileCall(private val source: ProtocolPath, private val target: ProtocolPath)
  : () -> RpcResult<Boolean, IOError> {
  override fun invoke(): RpcResult<Boolean, IOError> =
    NioFsApi.ioRpcResult(SameFileAction(source, target))
}
