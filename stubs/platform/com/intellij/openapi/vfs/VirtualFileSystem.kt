// Stands in for the IDE platform: a virtual file system, found by its protocol.
package com.intellij.openapi.vfs

abstract class VirtualFileSystem {
  abstract val protocol: String

  abstract fun findFileByPath(path: String): VirtualFile?

  abstract fun refreshAndFindFileByPath(path: String): VirtualFile?

  abstract fun refresh(asynchronous: Boolean)

  abstract fun deleteFile(requestor: Any?, vFile: VirtualFile)

  abstract fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile)

  abstract fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String)

  abstract fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile

  abstract fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile

  abstract fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile

  /**
   * False by default here; in the platform each file system must declare it.
   */
  open val isReadOnly: Boolean get() = false
}
