// Stands in for the IDE platform: what a debugger gives the editors of watched expressions.
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition

abstract class XDebuggerEditorsProvider {
  abstract fun getFileType(): FileType

  /** The document in which [expression] is edited, at [sourcePosition] of the debugged program. */
  open fun createDocument(project: Project, expression: XExpression, sourcePosition: XSourcePosition?, mode: EvaluationMode): Document =
    EditorFactory.getInstance().createDocument(expression.expression)
}
