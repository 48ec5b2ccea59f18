// Stands in for the IDE platform: a usage that a move or rename updates: a reference to the element it is about.
package com.intellij.refactoring.util

import com.intellij.model.ModelBranch
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.usageView.UsageInfo

open class MoveRenameUsageInfo(element: PsiElement, val referenceToUpdate: PsiReference?, startOffset: Int, endOffset: Int,
                               val referencedElement: PsiElement?, isNonCodeUsage: Boolean) : UsageInfo(element, startOffset, endOffset, isNonCodeUsage) {
  /** This usage on [branch]'s copies of its elements. */
  fun obtainBranchCopy(branch: ModelBranch): MoveRenameUsageInfo {
    val copy = branch.obtainPsiCopy(element!!)
    return MoveRenameUsageInfo(copy, referenceToUpdate?.let { copy.reference }, rangeInElement!!.startOffset, rangeInElement.endOffset,
                               referencedElement?.let { branch.obtainPsiCopy(it) }, isNonCodeUsage)
  }
}
