/*
 * Extension helpers for FileAddress that pass path work to its path and use copy so the hostId is
 * kept; relative-path lookups first drop roots on another host, then try the rest in order of
 * fewest path components.
 */
package fleet.api

val FileAddress.name: String
  get() = path.name

val FileAddress.extension: String
  get() = name.substringAfterLast('.', "")

public fun FileAddress.parent(): FileAddress? {
  // The early return makes an address whose path has no parent yield null instead of a copy.
  return copy(path = path.parent() ?: return null)
}

val FileAddress.selfAndParents: Sequence<FileAddress>
  get() = generateSequence(this, FileAddress::parent)

/**
 * Starts from parent(), so unlike selfAndParents it never includes this address.
 */
val FileAddress.parents: Sequence<FileAddress>
  get() = generateSequence(parent(), FileAddress::parent)

fun FileAddress.child(vararg names: String): FileAddress =
  copy(path = path.child(*names))

fun FileAddress.child(elements: List<String>): FileAddress =
  copy(path = path.child(elements))

fun FileAddress.resolveChild(relativePath: String): FileAddress =
  copy(path = path.resolveChild(relativePath))

public fun FileAddress.relativePath(roots: List<FileAddress>): Pair<FileAddress, List<String>>? =
  roots.asSequence()
    .filter { it.hostId == hostId }
    .sortedBy { it.path.components.count() }
    .mapNotNull { root -> path.relativeSegmentsTo(root.path)?.let { root to it } }
    .firstOrNull { it.second.isNotEmpty() }

public fun FileAddress.maybeEmptyRelativePath(roots: List<FileAddress>): Pair<FileAddress, List<String>>? =
  roots.asSequence()
    .filter { it.hostId == hostId }
    .sortedBy { it.path.components.count() }
    .mapNotNull { root -> if (path.startsWith(root.path)) root to path.components.drop(root.path.components.count()) else null }
    .firstOrNull()

public fun FileAddress.relativePath(root: FileAddress): List<String>? {
  if (root.hostId != this.hostId) return null
  return path.relativeSegmentsTo(root.path)
}

public fun FileAddress.startsWith(another: FileAddress): Boolean {
  return hostId == another.hostId && path.startsWith(another.path)
}

public fun FileAddress.location(): FileDescriptor.Address = FileDescriptor.Address(this)

public fun Set<FileAddress>.rootDirectories(): List<FileAddress> {
  // Keeps only addresses with no ancestor in the set, so {/a, /a/b, /c} yields [/a, /c].
  return this.filter { address -> address.parents.none { parent -> parent in this } }
}
