// Stands in for the IDE platform: an expression that a debugger evaluates, with its language.
package com.intellij.xdebugger

import com.intellij.lang.Language
import com.intellij.xdebugger.evaluation.EvaluationMode

interface XExpression {
  val expression: String
  val language: Language?
  val customInfo: String?
  val mode: EvaluationMode
}
