// Stands in for the IDE platform: a running debug session.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext

interface XDebugSession {
  val project: Project

  val sessionName: String

  val debugProcess: XDebugProcess

  /** Where the program stopped, or null while it runs. */
  val suspendContext: XSuspendContext?

  val currentStackFrame: XStackFrame?

  val isSuspended: Boolean

  val isStopped: Boolean

  fun addSessionListener(listener: XDebugSessionListener)

  fun resume()

  fun pause()

  fun stepOver(ignoreBreakpoints: Boolean)

  fun stepInto()

  fun stepOut()

  fun stop()

  /** Called by the debug process when the program stopped (after a step or a pause). */
  fun positionReached(suspendContext: XSuspendContext)

  /** Called by the debug process at a breakpoint; true when the program stays suspended. */
  fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean

  /** Called by the debug process when the program runs again. */
  fun sessionResumed()

  /** Called by the debug process when the program ended. */
  fun sessionStopped()
}
