// Stands in for the IDE platform: the type of an expression: the providers of a language and the expressions they find in a
// range, innermost first.
package com.intellij.codeInsight.hint

import com.intellij.lang.ExpressionTypeProvider
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object ShowExpressionTypeHandler {
  private val EP = LanguageExtension<ExpressionTypeProvider<*>>("com.intellij.codeInsight.typeInfo")

  @JvmStatic
  fun getHandlers(project: Project, vararg languages: Language): Set<ExpressionTypeProvider<PsiElement>> =
    @Suppress("UNCHECKED_CAST")
    (languages.distinct().flatMap { EP.allForLanguage(it) }.toSet() as Set<ExpressionTypeProvider<PsiElement>>)

  /** The expressions at the start of [range] that lie within it, each with the provider that found it. */
  @JvmStatic
  fun getExpressions(file: PsiFile, range: TextRange, document: Document, handlers: Set<ExpressionTypeProvider<PsiElement>>): Map<PsiElement, ExpressionTypeProvider<PsiElement>> {
    val elementAt = file.findElementAt(range.startOffset) ?: return emptyMap()
    val result = LinkedHashMap<PsiElement, ExpressionTypeProvider<PsiElement>>()
    for (handler in handlers) {
      handler.getExpressionsAt(elementAt).filter { range.length == 0 || range.contains(it.textRange) }.forEach { result.putIfAbsent(it, handler) }
    }
    return result
  }
}
