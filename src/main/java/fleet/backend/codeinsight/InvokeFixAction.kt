/*
 * Wraps one intention action as a no-argument function that, when called, applies it in the given
 * project to the PSI file through the Fleet editor cast to an IntelliJ Editor.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import fleet.backend.FleetEditor

internal class InvokeFixAction(private val theFix: IntentionAction, private val project: Project, private val fleetEditor: FleetEditor, private val psiFile: PsiFile) : () -> Unit {
  override fun invoke() {
    @Suppress("UnstableApiUsage")
    theFix.invoke(project, fleetEditor as Editor, psiFile)
  }
}
