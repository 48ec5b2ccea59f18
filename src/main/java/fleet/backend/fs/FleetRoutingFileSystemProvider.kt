package fleet.backend.fs

import java.net.URI
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessMode
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.spi.FileSystemProvider

/**
 * The java.nio provider that routes fsd paths ("/fsd:<host>:<path>", [FsdNioPath]) to [FSDFileSystemProvider] and
 * every other path to the default provider. Its constructor has the form the JDK asks of a provider named by
 * `java.nio.file.spi.DefaultFileSystemProvider`; [initialize] sets it up for the running backend.
 */
class FleetRoutingFileSystemProvider(private val defaultProvider: FileSystemProvider) : FileSystemProvider() {
  val fsdProvider: FSDFileSystemProvider = FSDFileSystemProvider()

  private fun providerOf(path: Path): FileSystemProvider = if (path is FsdNioPath) fsdProvider else defaultProvider

  /** The path named by [path]: a fsd path on the fsd file system, any other on the default one. */
  fun getPath(path: String): Path {
    val normalized = normalizePath(path)
    return if (normalized.startsWith(FSD_PREFIX)) fsdProvider.fs.getPath(normalized) else defaultProvider.getFileSystem(URI("file:///")).getPath(path)
  }

  override fun getScheme(): String = defaultProvider.scheme

  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem =
    if (uri.scheme == fsdProvider.scheme) fsdProvider.newFileSystem(uri, env) else defaultProvider.newFileSystem(uri, env)

  override fun getFileSystem(uri: URI): FileSystem =
    if (uri.scheme == fsdProvider.scheme) fsdProvider.fs else defaultProvider.getFileSystem(uri)

  override fun getPath(uri: URI): Path =
    if (uri.scheme == fsdProvider.scheme || normalizePath(uri.path ?: "").startsWith(FSD_PREFIX)) fsdProvider.getPath(uri)
    else defaultProvider.getPath(uri)

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    providerOf(path).newByteChannel(path, options, *attrs)

  override fun newFileChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): FileChannel =
    providerOf(path).newFileChannel(path, options, *attrs)

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>?): DirectoryStream<Path> =
    providerOf(dir).newDirectoryStream(dir, filter)

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = providerOf(dir).createDirectory(dir, *attrs)

  override fun delete(path: Path) = providerOf(path).delete(path)

  override fun copy(source: Path, target: Path, vararg options: CopyOption) = providerOf(source).copy(source, target, *options)

  override fun move(source: Path, target: Path, vararg options: CopyOption) = providerOf(source).move(source, target, *options)

  override fun isSameFile(path: Path, path2: Path): Boolean = providerOf(path).isSameFile(path, path2)

  override fun isHidden(path: Path): Boolean = providerOf(path).isHidden(path)

  override fun getFileStore(path: Path): FileStore = providerOf(path).getFileStore(path)

  override fun checkAccess(path: Path, vararg modes: AccessMode) = providerOf(path).checkAccess(path, *modes)

  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? =
    providerOf(path).getFileAttributeView(path, type, *options)

  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    providerOf(path).readAttributes(path, type, *options)

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    providerOf(path).readAttributes(path, attributes, *options)

  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    providerOf(path).setAttribute(path, attribute, value, *options)

  companion object {
    private const val FSD_PREFIX = "/fsd:"

    @Volatile
    private var instance: FleetRoutingFileSystemProvider? = null

    /** The provider set up by [initialize]. */
    val current: FleetRoutingFileSystemProvider
      get() = checkNotNull(instance) { "FleetRoutingFileSystemProvider is not initialized" }

    /** Sets the routing up over [defaultProvider] (which may already be this routing provider, installed by the JDK). */
    @JvmStatic
    fun initialize(defaultProvider: FileSystemProvider) {
      instance = defaultProvider as? FleetRoutingFileSystemProvider ?: FleetRoutingFileSystemProvider(defaultProvider)
    }

    /** '/' separators, and a leading '/' before a "fsd:" path, so that every fsd path starts with "/fsd:". */
    @JvmStatic
    fun normalizePath(path: String): String = path.replace('\\', '/').let { if (it.startsWith("fsd:")) "/$it" else it }
  }
}
