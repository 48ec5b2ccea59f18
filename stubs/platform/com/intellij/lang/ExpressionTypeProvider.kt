// Stands in for the IDE platform: a language's provider of the type of an expression.
package com.intellij.lang

import com.intellij.psi.PsiElement

abstract class ExpressionTypeProvider<T : PsiElement> {
  abstract fun getInformationHint(element: T): String
  abstract fun getErrorHint(): String
  abstract fun getExpressionsAt(elementAt: PsiElement): List<T>
}
