// Stands in for the IDE platform: the attributes of a file as its file system reports them.
package com.intellij.openapi.util.io

class FileAttributes(
  val isDirectory: Boolean,
  val isSpecial: Boolean,
  val isSymLink: Boolean,
  val isHidden: Boolean,
  val length: Long,
  val lastModified: Long,
  val isWritable: Boolean,
) {
  val isFile: Boolean get() = !isDirectory && !isSpecial

  companion object {
    /** A link whose target is missing. */
    @JvmField
    val BROKEN_SYMLINK: FileAttributes = FileAttributes(false, false, true, false, 0, 0, false)
  }
}
