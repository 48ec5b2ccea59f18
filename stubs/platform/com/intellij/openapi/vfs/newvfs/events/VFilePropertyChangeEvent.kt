// Stands in for the IDE platform: the change of a property of a file, such as its name.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFilePropertyChangeEvent(
  requestor: Any?,
  override val file: VirtualFile,
  val propertyName: String,
  val oldValue: Any?,
  val newValue: Any?,
) : VFileEvent(requestor) {
  override val path: String = file.path
}
