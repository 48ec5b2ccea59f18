// Stands in for the IDE platform: the file system of the local disk.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

abstract class LocalFileSystem : VirtualFileSystem() {
  override val protocol: String get() = PROTOCOL

  abstract fun findFileByNioFile(file: Path): VirtualFile?

  abstract fun refreshAndFindFileByNioFile(file: Path): VirtualFile?

  /** Asks the file watchers to watch [rootPath] (with its subfolders when [watchRecursively]). */
  abstract fun addRootToWatch(rootPath: String, watchRecursively: Boolean)

  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = refreshAndFindFileByNioFile(file.toPath())

  companion object {
    const val PROTOCOL = "file"

    @JvmStatic
    fun getInstance(): LocalFileSystem = VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as LocalFileSystem
  }
}
