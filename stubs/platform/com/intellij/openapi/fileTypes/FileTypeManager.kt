// Stands in for the IDE platform: the manager of file types; its listeners hear on the application bus when the types change.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

abstract class FileTypeManager : FileTypeRegistry() {
  companion object {
    @JvmField
    val TOPIC: Topic<FileTypeListener> = Topic("File types change", FileTypeListener::class.java)

    @JvmStatic
    fun getInstance(): FileTypeManager = ApplicationManager.getApplication().getService(FileTypeManager::class.java)
  }
}
