package fleet.api

import kotlinx.serialization.Serializable
import java.nio.file.Path
import java.nio.file.Paths

/**
 * An absolute path on a file-system host: a [root] and the names below it. It prints in the host's own form
 * ("/a/b" under a Unix root, "C:\a\b" under a drive).
 */
@Serializable
data class ProtocolPath(val root: Root, val components: List<String>) {
  val name: String
    get() = components.lastOrNull() ?: root.toString()

  fun parent(): ProtocolPath? = if (components.isEmpty()) null else copy(components = components.dropLast(1))

  fun child(vararg names: String): ProtocolPath = child(names.asList())

  fun child(elements: List<String>): ProtocolPath = copy(components = components + elements)

  /** Appends a relative path written with '/' or '\'; "." is skipped and ".." steps up. */
  fun resolveChild(relativePath: String): ProtocolPath =
    copy(components = normalize(components, relativePath.split('/', '\\')))

  /** The names that lead from [root] down to this path: empty for the root itself, null when this is not under it. */
  fun relativeSegmentsTo(root: ProtocolPath): List<String>? =
    if (startsWith(root)) components.drop(root.components.size) else null

  fun startsWith(other: ProtocolPath): Boolean =
    root == other.root && components.size >= other.components.size && components.subList(0, other.components.size) == other.components

  fun toNio(): Path = Paths.get(toString())

  override fun toString(): String = when (root) {
    is Root.Unix -> "/" + components.joinToString("/")
    is Root.Windows -> root.drive + "\\" + components.joinToString("\\")
  }

  companion object {
    /** Parses an absolute [path] written the way [os] writes it. */
    fun of(path: String, os: Os): ProtocolPath {
      if (os == Os.Windows) {
        val drive = path.substringBefore(':', "")
        require(drive.isNotEmpty() && path.length > drive.length) { "Not an absolute Windows path: $path" }
        return ProtocolPath(Root.Windows("$drive:"), normalize(emptyList(), path.substring(drive.length + 1).split('/', '\\')))
      }
      require(path.startsWith("/")) { "Not an absolute path: $path" }
      return ProtocolPath(Root.Unix, normalize(emptyList(), path.split('/')))
    }

    fun fromNioPath(path: Path): ProtocolPath {
      val absolute = path.toAbsolutePath().normalize()
      val root = absolute.root.toString()
      return ProtocolPath(if (root == "/") Root.Unix else Root.Windows(root.trimEnd('\\', '/')), absolute.map { it.toString() })
    }

    private fun normalize(start: List<String>, names: List<String>): List<String> =
      names.fold(start) { acc, name ->
        when (name) {
          "", "." -> acc
          ".." -> acc.dropLast(1)
          else -> acc + name
        }
      }
  }
}
