// Stands in for the IDE platform: what a debugger gives the editors of watched expressions.
package com.intellij.xdebugger.evaluation

import com.intellij.openapi.fileTypes.FileType

abstract class XDebuggerEditorsProvider {
  abstract fun getFileType(): FileType
}
