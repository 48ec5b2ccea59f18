// Stands in for the IDE platform: the debugger side of a session, which a debugger plugin implements, and its starter.
package com.intellij.xdebugger

import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XSuspendContext

abstract class XDebugProcess(val session: XDebugSession) {
  abstract fun getEditorsProvider(): XDebuggerEditorsProvider

  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()

  open fun getEvaluator(): XDebuggerEvaluator? = null

  open fun sessionInitialized() {}

  open fun startPausing() {}

  abstract fun startStepOver(context: XSuspendContext?)

  abstract fun startStepInto(context: XSuspendContext?)

  abstract fun startStepOut(context: XSuspendContext?)

  abstract fun resume(context: XSuspendContext?)

  abstract fun stop()
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}
