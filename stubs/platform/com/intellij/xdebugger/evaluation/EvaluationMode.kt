// Stands in for the IDE platform: whether a debugger evaluates one expression or a code fragment.
package com.intellij.xdebugger.evaluation

enum class EvaluationMode {
  EXPRESSION,
  CODE_FRAGMENT,
}
