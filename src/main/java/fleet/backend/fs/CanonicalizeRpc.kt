/*
 * Exposes path canonicalization as an RPC by running CanonicalizePathAction through
 * NioFsApi.ioRpcResult, which yields the RpcResult.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult

internal class CanonicalizeRpc(private val path: ProtocolPath) : () -> RpcResult<ProtocolPath, IOError> {
  override fun invoke(): RpcResult<ProtocolPath, IOError> = NioFsApi.ioRpcResult(CanonicalizePathAction(path))
}
