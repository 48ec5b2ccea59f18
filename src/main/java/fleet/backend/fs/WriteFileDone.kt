package fleet.backend.fs

import fleet.api.IOError
import fleet.api.RpcResult
import fleet.rpc.core.Blob
import java.io.OutputStream
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Ends a write of NioFsApi: closes the file, reports the outcome once on [completion] and closes it.
 * On a failure (of the write, [cause], or of the close) the incoming stream is cancelled so its sender stops.
 */
internal fun <T> writeFileDone(
  byteStream: ReceiveChannel<Blob>?,
  outputStream: OutputStream,
  completion: SendChannel<RpcResult<T, IOError>>,
  successData: T,
  cause: Throwable? = null,
) {
  val closeFailure = runCatching { outputStream.close() }.exceptionOrNull()
  val failure = cause ?: closeFailure
  if (failure != null) byteStream?.cancel()
  completion.trySend(if (failure == null) RpcResult.success(successData) else RpcResult.failure(ToIoError(failure)))
  completion.close()
}
