// Stands in for the IDE platform: renaming in place in an editor: the editor's flag that allows it, and the expression
// of the new name, whose lookup offers the names to choose from.
package com.intellij.refactoring.rename.inplace

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.TextResult
import com.intellij.openapi.util.Key

abstract class InplaceRefactoring {
  companion object {
    @JvmField
    val INPLACE_RENAME_ALLOWED: Key<Boolean> = Key.create("EditorSettings.InplaceRenameAllowed")
  }
}

class MyLookupExpression(private val name: String, private val names: Collection<String>) : Expression() {
  override fun calculateResult(context: ExpressionContext): Result = TextResult(name)

  fun calculateLookupItems(context: ExpressionContext): Array<LookupElement> =
    (listOf(name) + names).distinct().map { LookupElementBuilder.create(it) }.toTypedArray()
}
