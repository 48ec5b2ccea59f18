// Stands in for the IDE platform: an overrider of the type of a file, registered at com.intellij.fileTypeOverrider.
package com.intellij.openapi.fileTypes.impl

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

interface FileTypeOverrider {
  fun getOverriddenFileType(file: VirtualFile): FileType?
}
