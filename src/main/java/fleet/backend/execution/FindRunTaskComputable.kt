/*
 * Finds the run configuration for a character offset in a workspace document through
 * BackendRunTaskCollector. It returns null when the document has no PSI file or no element lies at
 * the offset.
 */
package fleet.backend.execution

import com.intellij.execution.PsiLocation
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import fleet.backend.workspace.DocumentInfo

class FindRunTaskComputable<T>(private val project: Project, private val documentInfo: DocumentInfo, private val offset: Long) : Computable<T?> {

  override fun compute(): T? {
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(documentInfo.document) ?: return null
    val forFile = ModuleUtilCore.findModuleForFile(psiFile)
    // The Long offset is narrowed to Int because findElementAt takes an Int.
    val elementAt = psiFile.findElementAt(offset.toInt()) ?: return null
    val psiLocation = PsiLocation(project, forFile, elementAt)
    val fromContext = ConfigurationContext.getFromContext(BackendRunTaskCollector.createDataContext(psiLocation), "unknown")
    // The collector's result is cast to T without a check, so a mismatched T fails only where the
    // caller uses it.
    @Suppress("UNCHECKED_CAST")
    return BackendRunTaskCollector.findExistingOrGetCurrentWithUniqueName(fromContext, project) as T?
  }
}
