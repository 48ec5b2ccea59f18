/*
 * Answers the write operations overridden here by throwing UnsupportedOperationException from
 * rejectWrite, leaving the rest of FsApi to subclasses. Because rejectWrite returns Nothing, each
 * override compiles without building an RpcResult, so callers get an exception rather than an
 * error result. Moves and copies report the target path, the only path they would write.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** FsApi that rejects writes */
abstract class ReadonlyFsApi : FsApi {
  override suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> {
    rejectWrite(path)
  }

  override suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> {
    rejectWrite(path)
  }

  override suspend fun moveFile(
    source: ProtocolPath,
    target: ProtocolPath,
    openMode: OpenMode,
  ): RpcResult<Unit, IOError> {
    rejectWrite(target)
  }

  override suspend fun copyFile(
    source: ProtocolPath,
    target: ProtocolPath,
    openMode: OpenMode,
  ): RpcResult<Unit, IOError> {
    rejectWrite(target)
  }

  override suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> {
    rejectWrite(target)
  }

  override suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError> {
    rejectWrite(path)
  }

  override suspend fun writeFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode, completion: SendChannel<RpcResult<Blob, IOError>>) {
    // the completion channel is always closed, with the failure as its cause
    var cause: Throwable? = null
    try {
      rejectWrite(path)
    } catch (e: Throwable) {
      // Saved before rethrowing so the caller still gets the rejection and the finally block can
      // hand the same exception to the channel.
      cause = e
      throw e
    } finally {
      completion.close(cause)
    }
  }

  override suspend fun createFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>) {
    rejectWrite(path)
  }

  /**
   * The message uses javaClass, so it names the concrete subclass rather than ReadonlyFsApi.
   */
  private fun rejectWrite(writePath: ProtocolPath): Nothing {
    throw UnsupportedOperationException("${this.javaClass.simpleName} is a read-only file system, consider treating it another way. write path=$writePath")
  }
}
