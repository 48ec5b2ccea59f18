/*
 * Function object that resolves the PSI file shown in a Fleet editor for one project.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase

import fleet.backend.FleetEditor

private class CompletionPsiFileLookup(
  private val editor: FleetEditor,
  private val project: Project,
) : () -> PsiFile? {
  /**
   * The cast throws ClassCastException unless the FleetEditor is also an Editor; the result may be
   * null.
   */
  override fun invoke(): PsiFile? = PsiUtilBase.getPsiFileInEditor(editor as Editor, project)
}
