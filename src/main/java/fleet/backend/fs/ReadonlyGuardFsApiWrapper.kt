package fleet.backend.fs

import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.fileAttributesOrNull
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Passes every call on to [fsApi], except a write, move or delete of a file that its host reports read-only:
 * that one fails with [IOError.PermissionDenied] and leaves the file alone.
 */
class ReadonlyGuardFsApiWrapper(private val fsApi: FsApi) : FsApi by fsApi {
  private suspend fun readonlyError(path: ProtocolPath): IOError? =
    if (fsApi.fileAttributesOrNull(path, false)?.isReadonly == true) IOError.PermissionDenied("$path is read-only") else null

  override suspend fun writeFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode,
                                 completion: SendChannel<RpcResult<Blob, IOError>>) {
    val error = readonlyError(path) ?: return fsApi.writeFile(path, byteStream, expectedHash, openMode, completion)
    byteStream.cancel()
    completion.send(RpcResult.failure(error))
    completion.close()
  }

  override suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> =
    readonlyError(path)?.let { RpcResult.failure(it) } ?: fsApi.delete(path, recursive)

  override suspend fun moveFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> =
    readonlyError(source)?.let { RpcResult.failure(it) } ?: fsApi.moveFile(source, target, openMode)
}
