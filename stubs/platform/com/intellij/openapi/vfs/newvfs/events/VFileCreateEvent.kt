// Stands in for the IDE platform: the creation of a file or folder in a folder.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileCreateEvent(requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(requestor) {
  override val file: VirtualFile? get() = parent.findChild(childName)
  override val path: String get() = parent.path + "/" + childName
}
