// Stands in for the IDE platform: where a debugged program stopped: its execution stacks (threads).
package com.intellij.xdebugger.frame

abstract class XSuspendContext {
  open val activeExecutionStack: XExecutionStack? get() = null

  open val executionStacks: Array<XExecutionStack> get() = listOfNotNull(activeExecutionStack).toTypedArray()
}
