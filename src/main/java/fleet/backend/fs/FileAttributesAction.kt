/*
 * Reads a local file's basic attributes through java.nio and turns them into the protocol's
 * FileAttributes, run by calling the action as a function.
 */
package fleet.backend.fs

import fleet.api.FileAttributes
import fleet.api.ProtocolPath
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

internal class FileAttributesAction(private val path: ProtocolPath, private val followSymlinks: Boolean) : () -> FileAttributes {
  override fun invoke(): FileAttributes {
    val nioPath = path.toNio()
    // Without following links, a symlink's own attributes are read and isSymlink can be true.
    val options = if (followSymlinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    val attributes = Files.readAttributes(nioPath, BasicFileAttributes::class.java, *options)
    // isReadonly and isHidden come from separate Files calls, not from the attributes read above.
    return FileAttributes(
      isDirectory = attributes.isDirectory,
      isSpecial = attributes.isOther,
      isReadonly = !Files.isWritable(nioPath),
      isSymlink = attributes.isSymbolicLink,
      isHidden = Files.isHidden(nioPath),
      length = attributes.size(),
      lastModified = attributes.lastModifiedTime().toMillis(),
    )
  }
}
