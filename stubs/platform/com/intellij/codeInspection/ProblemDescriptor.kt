// Stands in for the IDE platform: a problem an inspection found: the element, the range in it, the message and the fixes.
package com.intellij.codeInspection

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, WEAK_WARNING, WARNING, ERROR, INFORMATION }

interface ProblemDescriptor {
  val psiElement: PsiElement
  val textRangeInElement: TextRange?
  val descriptionTemplate: String
  val fixes: Array<LocalQuickFix>
  val highlightType: ProblemHighlightType
  val lineNumber: Int
}

class ProblemDescriptorBase(
  override val psiElement: PsiElement,
  override val textRangeInElement: TextRange?,
  override val descriptionTemplate: String,
  override val fixes: Array<LocalQuickFix>,
  override val highlightType: ProblemHighlightType,
) : ProblemDescriptor {
  override val lineNumber: Int
    get() {
      val offset = psiElement.textRange.startOffset + (textRangeInElement?.startOffset ?: 0)
      return psiElement.containingFile.node.text.substring(0, offset).count { it == '\n' }
    }
}
