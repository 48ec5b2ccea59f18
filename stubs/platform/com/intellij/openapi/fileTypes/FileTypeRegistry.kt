// Stands in for the IDE platform: the registry of file types.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile

abstract class FileTypeRegistry {
  abstract val registeredFileTypes: Array<FileType>

  abstract fun getFileTypeByFile(file: VirtualFile): FileType

  abstract fun getFileTypeByFileName(fileName: String): FileType

  abstract fun getFileTypeByExtension(extension: String): FileType

  companion object {
    @JvmStatic
    fun getInstance(): FileTypeRegistry = FileTypeManager.getInstance()
  }
}
