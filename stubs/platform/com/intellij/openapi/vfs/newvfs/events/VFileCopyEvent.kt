// Stands in for the IDE platform: the copy of a file into a folder under a new name.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileCopyEvent(requestor: Any?, override val file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent(requestor) {
  override val path: String get() = newParent.path + "/" + newChildName
}
