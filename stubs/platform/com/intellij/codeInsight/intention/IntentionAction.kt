// Stands in for the IDE platform: an action offered at the caret (an intention or a quick fix of a highlighted problem).
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  val text: String

  val familyName: String get() = text

  fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean

  fun invoke(project: Project, editor: Editor?, file: PsiFile?)

  fun startInWriteAction(): Boolean = true
}
