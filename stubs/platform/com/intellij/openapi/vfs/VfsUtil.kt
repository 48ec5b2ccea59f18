// Stands in for the IDE platform: helpers over virtual files.
package com.intellij.openapi.vfs

object VfsUtil {
  @JvmStatic
  fun loadBytes(file: VirtualFile): ByteArray = file.contentsToByteArray()

  @JvmStatic
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {
    files.filterNotNull().forEach { it.refresh(async, recursive) }
  }
}
