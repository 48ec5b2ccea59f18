/*
 * Plugs fsd host files into java.nio by implementing FileSystemProvider for the "fsd" scheme, with
 * one FSDNioFileSystem returned for every URI. Each operation first unwraps the path into a
 * FileAddress, rejecting paths of other providers. It then runs its body against the host's FsApi
 * through call, which hands fsRpcCall the host id, the IOException strategy for a missing host and
 * the shared dry-run reference. Attributes come from an inner view that fetches the host's
 * FileAttributes lazily, once per view instance. Setting attributes or times, and asking for a
 * file store, throw UnsupportedOperationException.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FileAttributes
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessDeniedException
import java.nio.file.AccessMode
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.ProviderMismatchException
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.DosFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.attribute.FileTime
import java.nio.file.spi.FileSystemProvider
import java.util.concurrent.atomic.AtomicReference

/**
 * The java.nio provider of the files of fsd hosts ([FsdNioPath]s): each operation is a call to the host's FsApi
 * through [fsRpcCall], so it is recorded instead of done while a dry run of [CodeChangeGuard] is on.
 */
class FSDFileSystemProvider : FileSystemProvider() {
  /**
   * The single file system instance; newFileSystem and getFileSystem both return it, whatever the
   * URI.
   */
  val fs: FSDNioFileSystem = FSDNioFileSystem(this)

  /**
   * The same reference that CodeChangeGuard holds, so a dry run started there also covers calls
   * made through this provider.
   */
  val dryRunSession: AtomicReference<DryRunSession?> = CodeChangeGuard.dryRunSession

  /**
   * A path of any other class throws ProviderMismatchException.
   */
  private fun addressOf(path: Path): FileAddress = (path as? FsdNioPath ?: throw ProviderMismatchException(path.toString())).fileAddress

  /**
   * MissingFsdStrategy.IOException is passed as the strategy for a host that can't be reached.
   */
  private fun <T> call(address: FileAddress, body: suspend kotlinx.coroutines.CoroutineScope.(fleet.api.FsApi) -> T): T =
    fsRpcCall(address.hostId, MissingFsdStrategy.IOException, dryRunSession, body)

  override fun getScheme(): String = "fsd"

  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = fs

  override fun getFileSystem(uri: URI): FileSystem = fs

  /**
   * Only the URI's path part is used.
   */
  override fun getPath(uri: URI): Path = fs.getPath(uri.path)

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    newFileChannel(path, options, *attrs)

  override fun newFileChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): FSDFileChannel {
    val address = addressOf(path)
    // The option set is parsed once into OpenOptions, and NewFileChannel builds the channel
    // against the host's FsApi.
    return call(address) { api -> NewFileChannel(FSDFileChannel.OpenOptions.of(options), address)(this, api) }
  }

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>?): DirectoryStream<Path> {
    val address = addressOf(dir)
    // The listing is fetched in full and copied into a list before the stream is returned, so
    // iterating it makes no further host calls.
    return DirectoryStreamOfResults(ArrayList(call(address) { api -> NewDirectoryStreamContent(address, this@FSDFileSystemProvider, filter)(api) }))
  }

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) {
    val address = addressOf(dir)
    call(address) { api -> FSDFileSystemProviderCreateDirectory(address)(this, api) }
  }

  override fun delete(path: Path) {
    val address = addressOf(path)
    // Deletes recursively, so a non-empty directory goes with its contents.
    call(address) { api -> deleteFileRecursively(api, address) }
  }

  override fun copy(source: Path, target: Path, vararg options: CopyOption) {
    val sourceAddress = addressOf(source)
    // Only the source's host is called; the target address is handed on to the copy step.
    call(sourceAddress) { api -> FSDFileSystemProviderCopy(sourceAddress, addressOf(target))(this, api) }
  }

  override fun move(source: Path, target: Path, vararg options: CopyOption) {
    val sourceAddress = addressOf(source)
    call(sourceAddress) { api -> moveFile(api, sourceAddress, addressOf(target)) }
  }

  /**
   * Compares the two paths by equality, without asking the host.
   */
  override fun isSameFile(path: Path, path2: Path): Boolean = path == path2

  override fun isHidden(path: Path): Boolean = HiddenAttributeLookup(FSDFileAttributesView(addressOf(path)))()

  override fun getFileStore(path: Path): FileStore = throw UnsupportedOperationException()

  override fun checkAccess(path: Path, vararg modes: AccessMode) {
    // Throws NoSuchFileException for a missing file; of the access modes, only WRITE is checked,
    // against the read-only flag.
    val view = readAttributes(path, FSDFileAttributesView::class.java)
    if (AccessMode.WRITE in modes && view.isReadOnly) throw AccessDeniedException(path.toString())
  }

  @Suppress("UNCHECKED_CAST")
  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? =
    if (type.isAssignableFrom(FSDFileAttributesView::class.java)) FSDFileAttributesView(addressOf(path)) as V else null

  @Suppress("UNCHECKED_CAST")
  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A {
    if (!type.isAssignableFrom(FSDFileAttributesView::class.java)) throw UnsupportedOperationException("No attributes of $type")
    val view = FSDFileAttributesView(addressOf(path))
    // The lazily fetched attributes are null when the host has no such file.
    if (view.attrs == null) throw NoSuchFileException(path.toString())
    return view as A
  }

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> {
    val view = readAttributes(path, FSDFileAttributesView::class.java)
    val all = mapOf(
      "size" to view.size(), "lastModifiedTime" to view.lastModifiedTime(), "lastAccessTime" to view.lastAccessTime(),
      "creationTime" to view.creationTime(), "isDirectory" to view.isDirectory, "isRegularFile" to view.isRegularFile,
      "isSymbolicLink" to view.isSymbolicLink, "isOther" to view.isOther, "fileKey" to view.fileKey(),
      "hidden" to view.isHidden, "readonly" to view.isReadOnly, "archive" to view.isArchive, "system" to view.isSystem,
    )
    // The view prefix up to ':' is dropped; example: "dos:size,hidden" keeps the keys size and
    // hidden, "size" keeps size, and "*" keeps all.
    val names = attributes.substringAfter(':').split(',')
    return if ("*" in names) all else all.filterKeys { it in names }
  }

  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    throw UnsupportedOperationException("Attributes of fsd files are read-only")

  /** The attributes of one file, fetched from its host on first use. */
  inner class FSDFileAttributesView(val fileAddress: FileAddress) : BasicFileAttributeView, DosFileAttributeView, DosFileAttributes {
    // Fetched on first access and then kept for this view's lifetime; null means the file does not
    // exist.
    val attrs: FileAttributes? by lazy(FileAttributesFetch(this, this@FSDFileSystemProvider))

    override fun name(): String = "dos"

    // Returns the view itself as its attributes, after confirming the file exists.
    override fun readAttributes(): DosFileAttributes = also { if (attrs == null) throw NoSuchFileException(fileAddress.toString()) }

    override fun setTimes(lastModifiedTime: FileTime?, lastAccessTime: FileTime?, createTime: FileTime?) =
      throw UnsupportedOperationException("Times of fsd files are read-only")

    override fun setReadOnly(value: Boolean) = throw UnsupportedOperationException()

    override fun setHidden(value: Boolean) = throw UnsupportedOperationException()

    override fun setSystem(value: Boolean) = throw UnsupportedOperationException()

    override fun setArchive(value: Boolean) = throw UnsupportedOperationException()

    override fun lastModifiedTime(): FileTime = FileTime.fromMillis(ModifiedLambda(this)())

    // Access and creation times both report the modification time.
    override fun lastAccessTime(): FileTime = lastModifiedTime()

    override fun creationTime(): FileTime = lastModifiedTime()

    // A regular file is an existing entry that is neither a directory, a symbolic link nor an
    // other entry.
    override fun isRegularFile(): Boolean = attrs != null && !isDirectory && !isOther && !isSymbolicLink

    override fun isDirectory(): Boolean = DirectoryAttributeLookup(this)()

    override fun isSymbolicLink(): Boolean = IsSymbolicLinkLambda(this)()

    override fun isOther(): Boolean = OtherAttributeLookup(this)()

    override fun size(): Long = SizeLambda(this)()

    // No file key is provided.
    override fun fileKey(): Any? = null

    override fun isReadOnly(): Boolean = attrs?.isReadonly == true

    override fun isHidden(): Boolean = HiddenAttributeLookup(this)()

    override fun isArchive(): Boolean = false

    override fun isSystem(): Boolean = false
  }
}
