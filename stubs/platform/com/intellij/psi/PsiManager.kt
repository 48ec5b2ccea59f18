// Stands in for the IDE platform: the PSI of a project's files. A file of a language with a parser definition is parsed from
// its document's text; the PSI is kept until the document changes.
package com.intellij.psi

import com.intellij.lang.ParserDefinition
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiFileImpl
import java.util.concurrent.ConcurrentHashMap

class PsiManager(val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, Pair<Long, PsiFile>>()

  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    val language = (file.fileType as? LanguageFileType)?.language ?: return null
    val definition = ParserDefinition.forLanguage(language) ?: return null
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    val stamp = document.modificationStamp
    files[file]?.let { (cachedStamp, psi) -> if (cachedStamp == stamp) return psi }
    return PsiFileImpl(project, file, document.immutableCharSequence, definition).also { files[file] = stamp to it }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
