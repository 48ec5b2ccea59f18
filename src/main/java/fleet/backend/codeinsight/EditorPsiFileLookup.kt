/*
 * Resolves, on each call, the PSI file of a fixed Fleet editor within a fixed project.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase

import fleet.backend.FleetEditor

private class EditorPsiFileLookup(
  private val editor: FleetEditor,
  private val project: Project,
) : () -> PsiFile? {
  /**
   * The FleetEditor must also be an Editor, or the cast throws ClassCastException.
   */
  override fun invoke(): PsiFile? = PsiUtilBase.getPsiFileInEditor(editor as Editor, project)
}
