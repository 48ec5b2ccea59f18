// Stands in for the IDE platform: an expression with its language and mode.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.lang.Language
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.evaluation.EvaluationMode

data class XExpressionImpl(
  override val expression: String,
  override val language: Language?,
  override val customInfo: String?,
  override val mode: EvaluationMode = EvaluationMode.EXPRESSION,
) : XExpression
