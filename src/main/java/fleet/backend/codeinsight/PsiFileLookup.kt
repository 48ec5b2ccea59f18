/*
 * Resolves a workspace document's PSI file through the project's PsiDocumentManager when invoked,
 * returning null when the manager has none.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import fleet.backend.workspace.DocumentInfo

class PsiFileLookup(private val project: Project, private val docInfo: DocumentInfo): Function0<PsiFile?> {
  override fun invoke(): PsiFile? {
    return PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document)
  }
}
