// Stands in for the IDE platform: a debug session over its debug process: it hands the project's breakpoints to the
// process's handlers (also those added later), keeps the suspend context and tells its listeners.
package com.intellij.xdebugger.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class XDebugSessionImpl(
  override val project: Project,
  override val sessionName: String,
  private val breakpointManager: XBreakpointManagerImpl,
) : XDebugSession {
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  private val stopped = AtomicBoolean()
  private val disposable = Disposer.newDisposable("XDebugSession")
  private lateinit var process: XDebugProcess

  override val debugProcess: XDebugProcess get() = process

  @Volatile
  override var suspendContext: XSuspendContext? = null
    private set

  override val currentStackFrame: XStackFrame? get() = suspendContext?.activeExecutionStack?.topFrame

  override val isSuspended: Boolean get() = suspendContext != null

  override val isStopped: Boolean get() = stopped.get()

  fun init(process: XDebugProcess) {
    this.process = process
    breakpointManager.allBreakpoints.forEach { register(it) }
    breakpointManager.addBreakpointListener(object : XBreakpointListener<XBreakpoint<*>> {
      override fun breakpointAdded(breakpoint: XBreakpoint<*>) = register(breakpoint)

      override fun breakpointRemoved(breakpoint: XBreakpoint<*>) = unregister(breakpoint, false)

      override fun breakpointChanged(breakpoint: XBreakpoint<*>) {
        unregister(breakpoint, true)
        register(breakpoint)
      }
    }, disposable)
    process.sessionInitialized()
  }

  @Suppress("UNCHECKED_CAST")
  private fun handlers(breakpoint: XBreakpoint<*>): List<XBreakpointHandler<XBreakpoint<*>>> =
    process.getBreakpointHandlers().filter { it.breakpointTypeClass.isInstance(breakpoint.type) } as List<XBreakpointHandler<XBreakpoint<*>>>

  private fun register(breakpoint: XBreakpoint<*>) {
    if (breakpoint.isEnabled) handlers(breakpoint).forEach { it.registerBreakpoint(breakpoint) }
  }

  private fun unregister(breakpoint: XBreakpoint<*>, temporary: Boolean) = handlers(breakpoint).forEach { it.unregisterBreakpoint(breakpoint, temporary) }

  override fun addSessionListener(listener: XDebugSessionListener) {
    listeners.add(listener)
  }

  /** Forgets the suspend context and tells the listeners that the program runs, before [action] lets it run. */
  private fun running(action: () -> Unit) {
    if (isStopped) return
    val wasSuspended = suspendContext != null
    suspendContext = null
    if (wasSuspended) listeners.forEach { it.sessionResumed() }
    action()
  }

  override fun resume() {
    val context = suspendContext
    running { process.resume(context) }
  }

  override fun pause() = process.startPausing()

  /**
   * ignoreBreakpoints is ignored here, so breakpoints stay active during the step; the platform
   * disables breakpoints for the step when it is true.
   */
  override fun stepOver(ignoreBreakpoints: Boolean) {
    val context = suspendContext ?: return
    running { process.startStepOver(context) }
  }

  override fun stepInto() {
    val context = suspendContext ?: return
    running { process.startStepInto(context) }
  }

  override fun stepOut() {
    val context = suspendContext ?: return
    running { process.startStepOut(context) }
  }

  override fun stop() {
    if (isStopped) return
    process.stop()
    sessionStopped()
  }

  override fun positionReached(suspendContext: XSuspendContext) {
    this.suspendContext = suspendContext
    listeners.forEach { it.sessionPaused() }
  }

  /**
   * Always returns true and ignores evaluatedLogExpression and the breakpoint's suspend policy, so
   * the program always stays suspended; the platform logs the message and returns false for a
   * breakpoint that does not suspend.
   */
  override fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean {
    positionReached(suspendContext)
    return true
  }

  override fun sessionResumed() {
    if (suspendContext != null) running {}
  }

  override fun sessionStopped() {
    if (!stopped.compareAndSet(false, true)) return
    suspendContext = null
    Disposer.dispose(disposable)
    listeners.forEach { it.sessionStopped() }
  }
}
