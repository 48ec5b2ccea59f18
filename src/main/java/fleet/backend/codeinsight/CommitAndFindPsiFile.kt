package fleet.backend.codeinsight

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/**
 * Commits the document first.
 * @return null if there is no corresponding PsiFile
 */
class CommitAndFindPsiFile(private val documentManager: PsiDocumentManager, private val document: Document) : () -> PsiFile? {
  override operator fun invoke(): PsiFile? {
    // Commit first so the PsiFile matches the current text; the lookup may still return null.
    documentManager.commitDocument(document)
    return documentManager.getPsiFile(document)
  }
}
