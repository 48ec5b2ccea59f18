// Stands in for the IDE platform: the documents of files: one document per text file, loaded on first request.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

abstract class FileDocumentManager {
  abstract fun getDocument(file: VirtualFile): Document?

  abstract fun getCachedDocument(file: VirtualFile): Document?

  abstract fun getFile(document: Document): VirtualFile?

  abstract fun saveDocument(document: Document)

  abstract fun saveAllDocuments()

  abstract fun isDocumentUnsaved(document: Document): Boolean

  abstract val unsavedDocuments: Array<Document>

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().getService(FileDocumentManager::class.java)
  }
}
