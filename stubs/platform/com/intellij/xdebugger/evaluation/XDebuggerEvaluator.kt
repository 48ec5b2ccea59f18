// Stands in for the IDE platform: evaluates expressions in a frame and answers through a callback.
package com.intellij.xdebugger.evaluation

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueCallback

abstract class XDebuggerEvaluator {
  abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)

  open fun evaluate(expression: XExpression, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) =
    evaluate(expression.expression, callback, expressionPosition)

  interface XEvaluationCallback : XValueCallback {
    fun evaluated(result: XValue)
  }
}
