// Stands in for the IDE platform: live templates: a template's text with `$NAME$` segments and its variables, the
// expressions that compute a variable's value, and the context they are computed in.
package com.intellij.codeInsight.template

import com.intellij.codeInsight.template.impl.Variable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement

abstract class Template {
  /** The template's text, segments written as `$NAME$`. */
  abstract val string: String

  /** The segments in text order; a name used twice is one segment per place. */
  abstract val segmentsCount: Int

  abstract fun getSegmentName(index: Int): String

  abstract fun getSegmentOffset(index: Int): Int

  abstract val variables: List<Variable>

  private var shortenLongNames = false

  val isToShortenLongNames: Boolean get() = shortenLongNames

  fun setToShortenLongNames(value: Boolean) {
    shortenLongNames = value
  }
}

interface Result {
  override fun toString(): String
}

class TextResult(val text: String) : Result {
  override fun toString() = text
}

abstract class Expression {
  abstract fun calculateResult(context: ExpressionContext): Result?
}

/** A function that template expressions call by name (registered at com.intellij.liveTemplateMacro). */
interface Macro {
  val name: String

  fun calculateResult(params: Array<Expression>, context: ExpressionContext): Result?
}
