// Stands in for the IDE platform: a usage that a move or rename updates: a reference to the element it is about.
package com.intellij.refactoring.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.usageView.UsageInfo

open class MoveRenameUsageInfo(element: PsiElement, val referenceToUpdate: PsiReference?, startOffset: Int, endOffset: Int,
                               val referencedElement: PsiElement?, val isNonCodeUsage: Boolean) : UsageInfo(element, startOffset, endOffset)
