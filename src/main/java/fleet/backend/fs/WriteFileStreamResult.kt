/*
 * Defers a file write whose result is an RpcResult holding either the stream or an IOError.
 */
package fleet.backend.fs

import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import java.io.OutputStream
import java.nio.file.StandardOpenOption

internal class WriteFileStreamResult(
    private val path: ProtocolPath,
    private val openOptions: Array<StandardOpenOption>
) : () -> RpcResult<OutputStream, IOError> {
    override fun invoke(): RpcResult<OutputStream, IOError> {
        // Each invoke passes a new opener to ioRpcResult.
        return NioFsApi.ioRpcResult(WriteFileStream(path, openOptions))
    }
}
