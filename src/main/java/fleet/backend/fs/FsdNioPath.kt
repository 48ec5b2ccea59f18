/*
 * Implements java.nio's Path for the fsd file system as an immutable host id, optional root and
 * list of names; each derived path is built by of on the same file system and host. getFileName,
 * getName, subpath and relativize return relative paths with no root. Operations on another path
 * require it to be an FsdNioPath: startsWith and endsWith return false for any other, while
 * resolve and relativize throw ProviderMismatchException.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.Root
import java.net.URI
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.ProviderMismatchException
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService

/**
 * A path of [FSDNioFileSystem]: the names below [root] on the host [hostId]; a relative path has no root.
 * It prints as the platform path of its file ("/fsd:<host>:<path>"), or as its names joined by '/' when relative.
 */
class FsdNioPath(
  private val fs: FSDNioFileSystem,
  val hostId: HostId,
  private val root: Root?,
  private val names: List<String>,
) : Path {
  /**
   * The root and components come from the address's ProtocolPath.
   */
  constructor(fs: FSDNioFileSystem, fileAddress: FileAddress) : this(fs, fileAddress.hostId, fileAddress.path.root, fileAddress.path.components)

  /** The address of an absolute path. */
  val fileAddress: FileAddress
    get() = FileAddress(hostId, ProtocolPath(root ?: throw IllegalStateException("Relative path $this has no file address"), names))

  private fun of(root: Root?, names: List<String>) = FsdNioPath(fs, hostId, root, names)

  private fun Path.asFsd(): FsdNioPath = this as? FsdNioPath ?: throw ProviderMismatchException(toString())

  override fun getFileSystem(): FSDNioFileSystem = fs

  override fun isAbsolute(): Boolean = root != null

  override fun getRoot(): Path? = root?.let { of(it, emptyList()) }

  override fun getFileName(): Path? = names.lastOrNull()?.let { of(null, listOf(it)) }

  /**
   * A root-only path and a single relative name have no parent; an absolute path with one name
   * gets its root, for example "/fsd:h:/a" gives "/fsd:h:/".
   */
  override fun getParent(): Path? = when {
    names.isEmpty() -> null
    names.size == 1 && root == null -> null
    else -> of(root, names.dropLast(1))
  }

  override fun getNameCount(): Int = names.size

  override fun getName(index: Int): Path = of(null, listOf(names[index]))

  override fun subpath(beginIndex: Int, endIndex: Int): Path = of(null, names.subList(beginIndex, endIndex))

  /**
   * Host, root and leading names are compared whole, not as text, so "/a/bc" doesn't start with
   * "/a/b".
   */
  override fun startsWith(other: Path): Boolean {
    val path = other as? FsdNioPath ?: return false
    return path.hostId == hostId && path.root == root && names.size >= path.names.size && names.subList(0, path.names.size) == path.names
  }

  override fun endsWith(other: Path): Boolean {
    val path = other as? FsdNioPath ?: return false
    // An absolute suffix must equal this whole path.
    if (path.root != null) return this == path
    return names.size >= path.names.size && names.subList(names.size - path.names.size, names.size) == path.names
  }

  /**
   * The names are resolved through ProtocolPath.resolveChild under the root, or as if under
   * Root.Unix for a relative path, which still keeps no root.
   */
  override fun normalize(): Path = of(root, ProtocolPath(root ?: Root.Unix, emptyList()).resolveChild(names.joinToString("/")).components)

  override fun resolve(other: Path): Path {
    val path = other.asFsd()
    return if (path.isAbsolute) path else of(root, names + path.names)
  }

  /**
   * A string naming an fsd path resolves to that path; any other is split on both separators with
   * empty parts dropped, so "b//c\d" appends b, c and d.
   */
  override fun resolve(other: String): Path =
    if (other.startsWith("/fsd:")) fs.getPath(other) else of(root, names + other.split('/', '\\').filter { it.isNotEmpty() })

  override fun relativize(other: Path): Path {
    val path = other.asFsd()
    require(path.hostId == hostId && path.root == root) { "$other is not under the root of $this" }
    // Counts the leading names both paths share; for example, from a/b/c to a/d the count is 1,
    // giving "../../d".
    val common = names.zip(path.names).takeWhile { (a, b) -> a == b }.size
    return of(null, List(names.size - common) { ".." } + path.names.drop(common))
  }

  override fun toUri(): URI = URI("fsd", null, toString(), null)

  override fun toAbsolutePath(): Path = if (isAbsolute) this else throw UnsupportedOperationException("Relative path $this has no base")

  /**
   * No links are resolved; the path is only normalized.
   */
  override fun toRealPath(vararg options: LinkOption): Path = toAbsolutePath().normalize()

  override fun register(watcher: WatchService, events: Array<out WatchEvent.Kind<*>>, vararg modifiers: WatchEvent.Modifier): WatchKey =
    throw UnsupportedOperationException()

  /**
   * Compares printed forms, so any Path can be compared.
   */
  override fun compareTo(other: Path): Int = toString().compareTo(other.toString())

  override fun equals(other: Any?): Boolean =
    other is FsdNioPath && other.fs == fs && other.hostId == hostId && other.root == root && other.names == names

  override fun hashCode(): Int = (hostId.hashCode() * 31 + root.hashCode()) * 31 + names.hashCode()

  /**
   * An absolute path always prints with '/', even for a Windows root.
   */
  override fun toString(): String =
    if (root == null) names.joinToString(FSDNioFileSystem.SEPARATOR)
    else "/fsd:$hostId:" + ProtocolPath(root, names).toString().replace('\\', '/')
}
