// Stands in for the IDE platform: the registry of file types: a directory, or a file whose first bytes hold a zero byte, is of the
// unknown (binary) type; any other file is text.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile

open class FileTypeRegistry {
  open fun getFileTypeByFileName(fileName: String): FileType = PlainTextFileType.INSTANCE

  open fun getFileTypeByFile(file: VirtualFile): FileType {
    if (file.isDirectory) return UnknownFileType.INSTANCE
    val head = try {
      file.inputStream.use { it.readNBytes(1024) }
    }
    catch (e: java.io.IOException) {
      ByteArray(0)
    }
    return if (head.contains(0)) UnknownFileType.INSTANCE else getFileTypeByFileName(file.name)
  }

  companion object {
    @JvmStatic
    fun getInstance(): FileTypeRegistry = ApplicationManager.getApplication().getService(FileTypeRegistry::class.java)
  }
}
