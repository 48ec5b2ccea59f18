// Stands in for the IDE platform: the move of a file or folder to another folder.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileMoveEvent(requestor: Any?, override val file: VirtualFile, val newParent: VirtualFile) : VFileEvent(requestor) {
  val oldParent: VirtualFile = file.parent!!
  override val path: String = file.path
}
