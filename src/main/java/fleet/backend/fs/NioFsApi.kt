/*
 * Serves filesystem requests on the local machine through java.nio. Each blocking operation runs
 * on the IO dispatcher inside runInterruptible and returns an RpcResult that carries either the
 * value or an IOError. Reads push Blob chunks into a caller-supplied channel and then close it.
 * Writes first open the target, then copy incoming blobs in a coroutine started in the
 * connection's scope, so the write request returns before the data is on disk, and the outcome is
 * reported later on the completion channel.
 */
package fleet.backend.fs

import fleet.api.DetectedCharset
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FsApi
import fleet.api.FsdGreeting
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.api.toRpcResult
import fleet.backend.workspace.globalFleetConnection
import fleet.rpc.core.Blob
import fleet.util.serialization.DataSerializer
import java.io.BufferedInputStream
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

object NioFsApi : FsApi {
  override suspend fun getGreeting(): FsdGreeting =
    error("should not be called")

  /**
   * A getter with no backing field, so each read returns the current value of useFsdFlag rather
   * than a copy taken when the object was created.
   */
  val useFsdFlagCompat: Boolean
    get() = useFsdFlag

  @JvmStatic
  var serializers: Array<DataSerializer<*, *>>? = null

  internal fun toProtocolPath(path: Path): ProtocolPath {
    return ProtocolPath.fromNioPath(path)
  }

  private fun identity(e: Throwable): Throwable {
    return e
  }

  /**
   * runCatching catches every Throwable that f throws, including cancellation, and ToIoError turns
   * that failure into an IOError result instead of letting it propagate.
   */
  internal fun <T> ioRpcResult(f : () -> T) : RpcResult<T, IOError> =
    toRpcResult(runCatching(f), ToIoError)

  /**
   * runInterruptible moves the blocking call onto an IO thread, and cancelling the caller
   * interrupts that thread.
   */
  override suspend fun createTempDir(): ProtocolPath {
    return runInterruptible(Dispatchers.IO, CreateTempDirAction)
  }

  override suspend fun userHome(): ProtocolPath {
    return runInterruptible(Dispatchers.IO, UserHomeAction)
  }

  override suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean): RpcResult<List<FileInfo>, IOError> {
    return runInterruptible(Dispatchers.IO, ListDirectoryRpc(path, withAttrs))
  }

  override suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError> {
    return runInterruptible(Dispatchers.IO, CanonicalizeRpc(path))
  }

  override suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean): RpcResult<FileAttributes, IOError> {
    return runInterruptible(Dispatchers.IO, FileAttributesRpc(path, followSymlinks))
  }

  override suspend fun fileHash(path: ProtocolPath): RpcResult<Blob, IOError> {
    return toRpcResult(Blob(byteArrayOf()))
  }

  override suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError> {
    return error("not needed")
  }

  override suspend fun createFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>) {
    writeWithOptions(path, arrayOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), completion, byteStream, Unit)
  }

  override suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> {
    return runInterruptible(Dispatchers.IO, CreateDirectoryAllRpc(path))
  }

  override suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> {
    return runInterruptible(Dispatchers.IO, DeleteRpc(path, recursive))
  }

  override suspend fun readSymlink(path: ProtocolPath): RpcResult<ProtocolPath, IOError> {
    return runInterruptible(Dispatchers.IO, ReadSymlinkCall(path))
  }

  override suspend fun moveFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> {
    return runInterruptible(Dispatchers.IO, MoveFileRpc(source, target))
  }

  override suspend fun sameFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Boolean, IOError> {
    return runInterruptible(Dispatchers.IO, SameFileCall(source, target))
  }

  override suspend fun copyFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> {
    return runInterruptible(Dispatchers.IO, CopyFileRpc(source, target))
  }

  /**
   * Reuses copyFile with OpenMode.Existing.
   */
  override suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath) : RpcResult<Unit, IOError> {
    return copyFile(source, target, OpenMode.Existing)
  }

  override suspend fun readFile(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError> {
    return runInterruptible(Dispatchers.IO, ReadFileTask(path, byteStream))
  }

  override suspend fun readFileWithAttributes(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError> {
    // A read failure is returned at once; otherwise attributes are fetched by a separate call
    // after the read, using the interface's default followSymlinks, so they may not match the
    // bytes that were streamed.
    runInterruptible(Dispatchers.IO, ReadFileWithAttributes(path, byteStream)).errorOrNull()?.let { return RpcResult.failure(it) }
    return fileAttributes(path)
  }

  /**
   * Sends each chunk in order, and `use` closes the input stream on every exit path. For example,
   * two data chunks followed by an empty one give two sends and then a normal close. A read error
   * is sent as one failure result, after which the channel is closed normally.
   */
  internal suspend fun readFileSuspend(
    byteStream: SendChannel<RpcResult<Blob, IOError>>,
    inputStream: BufferedInputStream,
  )  {
    try {
      inputStream.use { inputStream ->
        while (true) {
          val result = ioRpcResult(ReadFileSuspendBuffer(inputStream))
          if (result.isFailure()) {
            byteStream.send(result)
            break
          }

          // an empty buffer marks the end of the stream
          if (result.getOrThrow().bytes.isEmpty()) {
            break
          }

          byteStream.send(result)
        }
      }
    } catch (e: Throwable) {
      // Closing with the cause lets the receiver see the exception, and rethrowing still fails the
      // caller.
      byteStream.close(e)
      throw e
    }
    byteStream.close()
  }

  override suspend fun writeFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode, completion: SendChannel<RpcResult<Blob, IOError>>) {
    // New fails if the file exists. Existing fails if it is missing and truncates it. Create
    // accepts either case and truncates an existing file.
    val openOptions = when (openMode) {
      OpenMode.New -> arrayOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
      OpenMode.Existing -> arrayOf(StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
      OpenMode.Create -> arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
    }
    // The empty Blob is the value reported on success, whereas createFile reports Unit.
    writeWithOptions(path, openOptions, completion, byteStream, Blob(byteArrayOf()))
  }

  /**
   * Opening the file happens before any bytes are consumed, so an open error is reported without
   * reading the stream.
   */
  private suspend fun <T> writeWithOptions(path: ProtocolPath, openOptions: Array<StandardOpenOption>, completion: SendChannel<RpcResult<T, IOError>>, byteStream: ReceiveChannel<Blob>?, successData: T) {
    val result = runInterruptible(Dispatchers.IO, WriteFileStreamResult(path, openOptions))
    if (result.isFailure()) {
      // The stream is nullable because createFile may pass null. Cancelling it tells the producer
      // that no bytes will be read.
      byteStream?.cancel()
      completion.send(RpcResult.failure(result.errorOrNull()!!))
      completion.close()
      return
    }
    val outputStream = result.getOrThrow()

    // The job belongs to the connection scope rather than to the caller, so cancelling the caller
    // does not stop the copy.
    globalFleetConnection.getScope().launch(Dispatchers.IO) {
      byteStream.copyBlobs(outputStream)
    }.invokeOnCompletion {
      // The handler gets null when the copy finishes normally, or else the exception or
      // cancellation that ended it, and passes it to writeFileDone.
      writeFileDone(byteStream, outputStream, completion, successData, it)
    }
  }

  override suspend fun detectCharset(path: ProtocolPath): RpcResult<DetectedCharset, IOError> {
    error("")
  }
}
