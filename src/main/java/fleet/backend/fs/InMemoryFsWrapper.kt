/*
 * Keeps an in-memory overlay of file changes in a DiffCollector on top of a wrapped FsApi, leaving
 * the real filesystem untouched. Every address is built from hostId plus the protocol path.
 * Writes, copies and creates store content as UTF-8 strings in addedFiles. Deletes and moves are
 * handed to the collector. Reads check addedDirs and addedFiles first and fall back to fsApi, and
 * readFile and detectCharset first resolve the path through getOriginalAddress.
 */
package fleet.backend.fs

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FsApi
import fleet.api.FsdGreeting
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.readAllBytes
import fleet.api.readFileAndUnwrap
import fleet.api.toRpcResult
import fleet.backend.DiffCollector
import fleet.backend.getKeyByValue
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.security.MessageDigest

class InMemoryFsWrapper(
  val hostId: HostId,
  val fsApi: FsApi,
  private val diffCollector: DiffCollector,
) : FsApi {

  private fun toFileAddress(protocolPath: ProtocolPath) = FileAddress(hostId, protocolPath)

  /**
   * These pass-through calls go straight to fsApi and ignore the changes recorded in the
   * DiffCollector, so they see only the wrapped filesystem.
   */
  override suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError> = fsApi.canonicalize(path)

  override suspend fun copyDirectory(
    source: ProtocolPath,
    target: ProtocolPath,
  ): RpcResult<Unit, IOError> = fsApi.copyDirectory(source, target)

  override suspend fun createTempDir(): ProtocolPath = fsApi.createTempDir()

  override suspend fun fileHash(path: ProtocolPath): RpcResult<Blob, IOError> = fsApi.fileHash(path)

  override suspend fun getGreeting(): FsdGreeting = fsApi.getGreeting()

  override suspend fun readFileWithAttributes(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError> = fsApi.readFileWithAttributes(path, byteStream)

  override suspend fun readSymlink(path: ProtocolPath): RpcResult<ProtocolPath, IOError> = fsApi.readSymlink(path)

  override suspend fun sameFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Boolean, IOError> = fsApi.sameFile(source, target)

  override suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError> = fsApi.setExecutable(path, executable)

  override suspend fun userHome(): ProtocolPath = fsApi.userHome()

  /**
   * recursive is not consulted; the deletion is only recorded through deleteFile and success is
   * returned without calling fsApi.
   */
  override suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> {
    diffCollector.deleteFile(toFileAddress(path))
    return RpcResult.success(Unit)
  }

  override suspend fun copyFile(
    source: ProtocolPath,
    target: ProtocolPath,
    openMode: OpenMode,
  ): RpcResult<Unit, IOError> {
    // readFileAndUnwrap reads through this wrapper's own readFile, so content already added in the
    // overlay is copied ahead of what fsApi holds.
    val originalAddress = diffCollector.getOriginalAddress(toFileAddress(source))

    val toFileAddress = FileAddress(hostId, target)

    // Writing to the target cancels any pending deletion of that address.
    diffCollector.deletedFiles.remove(toFileAddress)

    // If the target was the destination of a recorded move, the move is dropped and its source
    // becomes a deletion. For example, moving a to b and then copying c to b leaves a deleted and
    // b added with c's content.
    if (diffCollector.movedFiles.containsValue(toFileAddress)) {
      val originalKey = getKeyByValue(diffCollector.movedFiles, toFileAddress)!!
      diffCollector.movedFiles.remove(originalKey)
      diffCollector.deletedFiles.add(originalKey)
    }

    // openMode is not consulted; the copied bytes are decoded as UTF-8 and stored as the target's
    // content.
    diffCollector.addedFiles[toFileAddress] = readFileAndUnwrap(this, originalAddress.path).toString(Charsets.UTF_8)

    return RpcResult.success(Unit)
  }

  /**
   * Directory creation is not recorded anywhere; the call only reports success.
   */
  override suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> {
    return RpcResult.success(Unit)
  }

  override suspend fun createFile(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>?,
    completion: SendChannel<RpcResult<Unit, IOError>>,
  ) {
    // The completion channel is always closed, with the failure as cause if one occurred.
    var cause: Throwable? = null
    try {
      val toFileAddress = FileAddress(hostId, path)

      diffCollector.deletedFiles.remove(toFileAddress)

      if (diffCollector.movedFiles.containsValue(toFileAddress)) {
        val originalKey = getKeyByValue(diffCollector.movedFiles, toFileAddress)!!
        diffCollector.movedFiles.remove(originalKey)
        diffCollector.deletedFiles.add(originalKey)
      }

      // A null byteStream records the file with empty content.
      diffCollector.addedFiles[toFileAddress] = (byteStream?.readAllBytes() ?: ByteArray(0)).toString(Charsets.UTF_8)

      // trySend must succeed at once, so completion has to have buffer space. Otherwise check
      // throws IllegalStateException, which is rethrown and also becomes the close cause below.
      check(completion.trySend(RpcResult.success(Unit)).isSuccess) { "requires buffered channel" }
    }
    catch (t: Throwable) {
      cause = t
      throw t
    }
    finally {
      completion.close(cause)
    }
  }

  override suspend fun listDirectory(
    path: ProtocolPath,
    withAttrs: Boolean,
  ): RpcResult<List<FileInfo>, IOError> {
    // The cast throws if addedDirs holds a non-null value of another type. A missing directory or
    // null children falls back to fsApi, and only FSDVirtualFile children are listed.
    val directory = diffCollector.addedDirs[toFileAddress(path)] as FSDVirtualDirectory?
    val children = directory?.children

    if (children == null) {
      return fsApi.listDirectory(path, withAttrs)
    }
    else {
      return children.filterIsInstance<FSDVirtualFile>().map { it.fileInfo() }.toRpcResult()
    }
  }

  override suspend fun fileAttributes(
    path: ProtocolPath,
    followSymlinks: Boolean,
  ): RpcResult<FileAttributes, IOError> {
    // Lookup order is a recorded directory, then a recorded file, then fsApi.
    val directory = diffCollector.addedDirs[toFileAddress(path)] as FSDVirtualDirectory?
    val directoryAttributes = directory?.toFileAttributes()

    if (directoryAttributes != null) {
      return directoryAttributes.toRpcResult()
    }

    val file = diffCollector.addedFiles[toFileAddress(path)]

    if (file == null) {
      return fsApi.fileAttributes(path, followSymlinks)
    }
    else {
      // Size is the UTF-8 byte length of the stored string, so content "é" reports 2; the
      // remaining fields are fixed false or 0.
      return FileAttributes(
        false,
        false,
        false,
        false,
        false,
        false,
        file.toByteArray(Charsets.UTF_8).size.toLong(),
        0,
      ).toRpcResult()
    }
  }

  override suspend fun readFile(
    path: ProtocolPath,
    byteStream: SendChannel<RpcResult<Blob, IOError>>,
  ): RpcResult<Unit, IOError> {
    // Both the overlay lookup and the fsApi fallback use the address returned by
    // getOriginalAddress rather than the requested path.
    val originalAddress = diffCollector.getOriginalAddress(toFileAddress(path))
    val file = diffCollector.addedFiles[originalAddress]

    return if (file == null) {
      fsApi.readFile(originalAddress.path, byteStream)
    }
    else {
      // The send runs in a separate GlobalScope coroutine, so success is returned without waiting
      // for a reader. The whole content goes out as one Blob before the channel is closed.
      GlobalScope.launch(CoroutineName("readFile")) {
        byteStream.send(Blob(file.toByteArray()).toRpcResult())
        byteStream.close()
      }
      RpcResult.success(Unit)
    }
  }

  override suspend fun moveFile(
    source: ProtocolPath,
    target: ProtocolPath,
    openMode: OpenMode,
  ): RpcResult<Unit, IOError> {
    // Source and target are both paired with this wrapper's hostId.
    diffCollector.moveFile(toFileAddress(source), toFileAddress(target))
    return RpcResult.success(Unit)
  }

  override suspend fun writeFile(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>,
    expectedHash: Blob?,
    openMode: OpenMode,
    completion: SendChannel<RpcResult<Blob, IOError>>,
  ) {
    // The completion channel is always closed, with the failure as cause if one occurred.
    var cause: Throwable? = null
    try {
      // The whole stream is read before anything is recorded; expectedHash and openMode are not
      // consulted.
      val data = byteStream.readAllBytes()
      val to = FileAddress(hostId, path)

      diffCollector.deletedFiles.remove(to)

      if (diffCollector.movedFiles.containsValue(to)) {
        val originalKey = getKeyByValue(diffCollector.movedFiles, to)!!
        diffCollector.movedFiles.remove(originalKey)
        diffCollector.deletedFiles.add(originalKey)
      }

      diffCollector.addedFiles[to] = data.toString(Charsets.UTF_8)

      // The completion result is the SHA-1 digest of the received bytes, not of the decoded string
      // stored in addedFiles.
      val hash = MessageDigest.getInstance("SHA-1").digest(data)
      check(completion.trySend(Blob(hash).toRpcResult()).isSuccess) { "requires buffered channel" }
    }
    catch (t: Throwable) {
      cause = t
      throw t
    }
    finally {
      completion.close(cause)
    }
  }

  override suspend fun detectCharset(path: ProtocolPath): RpcResult<DetectedCharset, IOError> {
    val originalAddress = diffCollector.getOriginalAddress(toFileAddress(path))
    val content = diffCollector.addedFiles[originalAddress]

    return if (content == null) {
      fsApi.detectCharset(originalAddress.path)
    } else {
      // Overlay content is always reported as UTF-8, because every write path stores it by
      // decoding bytes as UTF-8.
      RpcResult.success(DetectedCharset.Charset(Charsets.UTF_8.name()))
    }
  }

}
