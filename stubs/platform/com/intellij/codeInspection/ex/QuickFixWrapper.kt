// Stands in for the IDE platform: a quick fix of a problem offered as an intention at the caret.
package com.intellij.codeInspection.ex

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class QuickFixWrapper(val fix: LocalQuickFix, private val descriptor: ProblemDescriptor) : IntentionAction {
  override val text: String get() = fix.getName()

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = fix.applyFix(project, descriptor)

  override fun startInWriteAction(): Boolean = fix.startInWriteAction()
}
