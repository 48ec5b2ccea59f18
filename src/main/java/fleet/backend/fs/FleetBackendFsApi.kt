/*
 * Serves the FsApi of the backend's host from two sources: the platform's virtual files, found by
 * URL, and an in-memory overlay of light files and directory paths held in two concurrent
 * collections. Lookups ask the overlay first, so a stored file hides a platform file at the same
 * path. Writes, copies and creates all go through store or add overlay entries, so this class
 * never writes a platform file, and deleting or moving a platform-only file is refused. Whether a
 * path is a directory is decided from recorded paths, from stored files below it, and from the
 * platform.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.BinaryLightVirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.io.DigestUtil
import fleet.api.DetectedCharset
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FsApi
import fleet.api.FsdGreeting
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.readAllBytes
import fleet.rpc.core.Blob
import fleet.util.UID
import java.io.InputStream
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The FsApi of the backend's own ("imaginary") host. It serves the platform's virtual files at their paths (local
 * files, jar entries as "<jar>!/<entry>") and keeps the files written through it in memory, as light virtual files of their bytes.
 */
class FleetBackendFsApi(private val route: UID, val hostId: HostId) : FsApi {
  /**
   * Files written through this API, keyed by path; an entry shadows any platform file at the same
   * path.
   */
  private val lightFiles = ConcurrentHashMap<ProtocolPath, LightVirtualFile>()
  /**
   * Directories that exist only in memory, from createDirectoryAll, createTempDir and the copies;
   * they need no files inside them.
   */
  private val directories: MutableSet<ProtocolPath> = ConcurrentHashMap.newKeySet()

  /**
   * Anything whose os.name starts with neither "Windows" nor "Mac" is treated as Linux; for
   * example, "Mac OS X" gives MacOs.
   */
  private val os: Os = System.getProperty("os.name").let {
    when {
      it.startsWith("Windows") -> Os.Windows
      it.startsWith("Mac") -> Os.MacOs
      else -> Os.Linux
    }
  }

  /**
   * Backslashes become '/', and a path containing "!/" is looked up as a jar entry:
   * "/lib/a.jar!/x/Y.class" gets a jar URL, and any other path gets a file URL.
   */
  private fun platformFile(path: ProtocolPath): VirtualFile? {
    val virtualPath = path.toString().replace('\\', '/')
    return VirtualFileManager.getInstance().findFileByUrl(VirtualFileManager.constructUrl(if ("!/" in virtualPath) "jar" else "file", virtualPath))
  }

  private fun findFile(path: ProtocolPath): VirtualFile? = lightFiles[path] ?: platformFile(path)

  /**
   * A path with stored files below it counts as a directory even though it was never recorded, so
   * parents of written files appear as directories.
   */
  private fun isDirectory(path: ProtocolPath): Boolean =
    path in directories || lightFiles.keys.any { it.startsWith(path) && it != path } || platformFile(path)?.isDirectory == true

  private fun exists(path: ProtocolPath): Boolean = isDirectory(path) || findFile(path) != null

  private fun notFound(path: ProtocolPath): IOError = IOError.FileNotFound("$path")

  /**
   * A directory known only to the overlay has no VirtualFile, so it reports zero length and
   * timestamp.
   */
  private fun attributes(path: ProtocolPath): FileAttributes? {
    val file = findFile(path)
    return when {
      file != null -> FileAttributes(isDirectory = file.isDirectory, isReadonly = !file.isWritable, length = file.length, lastModified = file.timeStamp)
      isDirectory(path) -> FileAttributes(isDirectory = true, length = 0, lastModified = 0)
      else -> null
    }
  }

  /**
   * A null value always becomes FileNotFound for the path, so callers express absence as null.
   */
  private fun <T> result(path: ProtocolPath, value: T?): RpcResult<T, IOError> =
    if (value != null) RpcResult.success(value) else RpcResult.failure(notFound(path))

  fun openInputStream(file: VirtualFile): InputStream = file.inputStream

  override suspend fun getGreeting(): FsdGreeting =
    FsdGreeting(route, InetAddress.getLocalHost().hostName, os, os == Os.Linux, listOf(ProtocolPath.fromNioPath(Paths.get("")).root))

  /**
   * The directory is only recorded in memory under java.io.tmpdir with a random name; nothing is
   * created on the disk.
   */
  override suspend fun createTempDir(): ProtocolPath =
    ProtocolPath.fromNioPath(Paths.get(System.getProperty("java.io.tmpdir"))).child("fleet_backend_${UID.random()}").also { directories.add(it) }

  override suspend fun userHome(): ProtocolPath = ProtocolPath.fromNioPath(Paths.get(System.getProperty("user.home")))

  override suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean): RpcResult<List<FileInfo>, IOError> {
    if (!isDirectory(path)) return RpcResult.failure(notFound(path))
    // The sorted set merges platform and overlay names, so a light file that shadows a platform
    // file is listed once, and the list comes out in name order.
    val names = sortedSetOf<String>()
    // Overlay entries for which relativeSegmentsTo gives no first segment are skipped; the rest
    // give the name of the child through which they lie below path.
    platformFile(path)?.children?.mapTo(names) { it.name }
    (lightFiles.keys + directories).mapNotNullTo(names) { it.relativeSegmentsTo(path)?.firstOrNull() }
    return RpcResult.success(names.map { name ->
      val childAttributes = attributes(path.child(name))
      // Each child's attributes are looked up again through attributes(), so isDirectory also
      // reflects the overlay.
      FileInfo(name, childAttributes?.isDirectory == true, if (withAttrs) childAttributes else null)
    })
  }

  /**
   * No resolving is done: an existing path is returned exactly as given.
   */
  override suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError> = result(path, path.takeIf { exists(it) })

  /**
   * The host has no symbolic links, so this always fails: with Other for an existing path, and
   * with not found otherwise.
   */
  override suspend fun readSymlink(path: ProtocolPath): RpcResult<ProtocolPath, IOError> =
    RpcResult.failure(if (exists(path)) IOError.Other("$path is not a symbolic link") else notFound(path))

  override suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean): RpcResult<FileAttributes, IOError> =
    result(path, attributes(path))

  /**
   * SHA-1 of the whole content; a directory is reported as not found.
   */
  override suspend fun fileHash(path: ProtocolPath): RpcResult<Blob, IOError> =
    result(path, findFile(path)?.takeIf { !it.isDirectory }?.let { Blob(DigestUtil.sha1().digest(it.contentsToByteArray())) })

  override suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError> =
    RpcResult.failure(IOError.Other("The files of the backend's host can't be made executable"))

  override suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> {
    // Records the path and each ancestor returned by parent() until it returns null, so "/a/b"
    // also records "/a". It always succeeds, even where a file already stands.
    generateSequence(path) { it.parent() }.forEach { directories.add(it) }
    return RpcResult.success(Unit)
  }

  override suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> {
    val under = (lightFiles.keys + directories).filter { it.startsWith(path) && it != path }
    // The entries under path are collected before the checks; removal drops only overlay entries,
    // so a platform file that a light file was shadowing becomes visible again.
    return when {
      !exists(path) -> RpcResult.failure(notFound(path))
      // Nothing of the overlay is at or under the path, so it exists only on the platform and
      // can't be removed.
      lightFiles[path] == null && path !in directories && under.isEmpty() -> RpcResult.failure(IOError.PermissionDenied("$path is a file of the platform"))
      under.isNotEmpty() && !recursive -> RpcResult.failure(IOError.DirectoryNotEmpty("$path"))
      else -> {
        (under + path).forEach { lightFiles.remove(it); directories.remove(it) }
        RpcResult.success(Unit)
      }
    }
  }

  /**
   * Only a platform-only source is refused; a source that exists nowhere fails in copyFile as not
   * found, and a light source is removed once the copy succeeds.
   */
  override suspend fun moveFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> =
    if (lightFiles[source] == null && platformFile(source) != null) RpcResult.failure(IOError.PermissionDenied("$source is a file of the platform"))
    else copyFile(source, target, openMode).also { if (it.isSuccess()) lightFiles.remove(source) }

  /**
   * Only the paths are compared; nothing is looked up.
   */
  override suspend fun sameFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Boolean, IOError> = RpcResult.success(source == target)

  override suspend fun copyFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> {
    // A directory source is reported as not found; the content is read whole and written through
    // store, so openMode rules apply to the target.
    val file = findFile(source)?.takeIf { !it.isDirectory } ?: return RpcResult.failure(notFound(source))
    return store(target, file.contentsToByteArray(), openMode)?.let { RpcResult.failure(it) } ?: RpcResult.success(Unit)
  }

  override suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> {
    if (!isDirectory(source)) return RpcResult.failure(notFound(source))
    // Target directories are made first, then the platform tree is copied, then the overlay.
    // Because this order puts overlay files last, a light file that shadows a platform file
    // overwrites its platform copy at the target.
    createDirectoryAll(target)
    platformFile(source)?.takeIf { it.isDirectory }?.let { copyPlatformTree(it, target) }
    // Overlay directories and files below source are re-rooted under target by their relative
    // segments.
    directories.filter { it.startsWith(source) && it != source }.forEach { directories.add(target.child(it.relativeSegmentsTo(source)!!)) }
    lightFiles.filterKeys { it.startsWith(source) }.forEach { (path, file) -> lightFiles[target.child(path.relativeSegmentsTo(source)!!)] = BinaryLightVirtualFile(file.name, file.contentsToByteArray()) }
    return RpcResult.success(Unit)
  }

  /**
   * Each platform file in the tree is read fully and kept as an in-memory copy; subdirectories are
   * only recorded.
   */
  private fun copyPlatformTree(file: VirtualFile, target: ProtocolPath) {
    if (file.isDirectory) {
      directories.add(target)
      file.children.forEach { copyPlatformTree(it, target.child(it.name)) }
    }
    else lightFiles[target] = BinaryLightVirtualFile(target.name, file.contentsToByteArray())
  }

  /** Keeps [bytes] as the file at [path]; the error when [openMode] forbids it. */
  private fun store(path: ProtocolPath, bytes: ByteArray, openMode: OpenMode): IOError? {
    // Only files count here: New on a directory path gets past the first check and fails with "is
    // a directory", while Existing on a directory fails as not found.
    val exists = lightFiles[path] != null || platformFile(path) != null
    return when {
      openMode == OpenMode.New && exists -> IOError.FileAlreadyExists("$path")
      openMode == OpenMode.Existing && !exists -> notFound(path)
      isDirectory(path) -> IOError.Other("$path is a directory")
      else -> {
        // Any earlier light file at the path is replaced, and the new one is named after the last
        // component of the path.
        lightFiles[path] = BinaryLightVirtualFile(path.name, bytes)
        null
      }
    }
  }

  override suspend fun createFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>) {
    // A null stream creates an empty file; the mode is always New, so an existing file fails.
    val error = store(path, byteStream?.readAllBytes() ?: ByteArray(0), OpenMode.New)
    // One result is always sent before the channel is closed.
    completion.send(error?.let { RpcResult.failure(it) } ?: RpcResult.success(Unit))
    completion.close()
  }

  override suspend fun readFile(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError> {
    val file = findFile(path)?.takeIf { !it.isDirectory }
    // A missing file closes the stream without sending anything, and the returned result is the
    // not-found failure.
    when (file) {
      null -> byteStream.close()
      is BinaryLightVirtualFile -> readFileBlob(file, byteStream)
      is LightVirtualFile -> writeInMemoryFile(byteStream, file.content.toString())
      else -> readFileBlob(file, byteStream)
    }
    // The value is Unit when the file was found and null otherwise, which result maps to success
    // or not found.
    return result(path, file?.let { })
  }

  override suspend fun readFileWithAttributes(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError> {
    val file = findFile(path)?.takeIf { !it.isDirectory }
    // The attributes are read after the content has been sent.
    if (file == null) byteStream.close() else readFileWithAttributesBlob(file, byteStream)
    return result(path, file?.let { attributes(path) })
  }

  override suspend fun writeFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode,
                                 completion: SendChannel<RpcResult<Blob, IOError>>) {
    // The stream is read fully before store, so it is consumed even when the write then fails.
    val bytes = byteStream.readAllBytes()
    val error = store(path, bytes, openMode)
    // On success the reply carries the SHA-1 of the bytes written.
    completion.send(error?.let { RpcResult.failure(it) } ?: RpcResult.success(Blob(DigestUtil.sha1().digest(bytes))))
    completion.close()
  }

  /**
   * The charset is the one the platform's VirtualFile reports; a missing file is not found.
   */
  override suspend fun detectCharset(path: ProtocolPath): RpcResult<DetectedCharset, IOError> =
    result(path, findFile(path)?.let { DetectedCharset.Charset(it.charset.name()) })
}
