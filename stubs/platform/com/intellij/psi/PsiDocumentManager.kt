// Stands in for the IDE platform: the link between documents and PSI files. The stand-in's PSI is parsed from the document's
// current text whenever it is asked for, so every document is committed.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiDocumentManager(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? =
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

  fun commitDocument(document: Document) {}

  fun commitAllDocuments() {}

  fun isCommitted(document: Document): Boolean = true

  /** Commits every document; the stand-in's PSI follows its documents, so there is never anything left to commit. */
  fun commitAllDocumentsUnderProgress(): Boolean = true

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
