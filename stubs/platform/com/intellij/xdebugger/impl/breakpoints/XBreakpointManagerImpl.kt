// Stands in for the IDE platform: the breakpoints of a project in memory; a change of a breakpoint is told to the listeners.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.XSourcePositionImpl
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

class XBreakpointManagerImpl : XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()
  /**
   * Only listeners added through addBreakpointListener are told of added, changed and removed
   * breakpoints here; the platform also publishes these events on the project's message bus under
   * XBreakpointListener.TOPIC.
   */
  private val listeners = CopyOnWriteArrayList<XBreakpointListener<XBreakpoint<*>>>()

  override val allBreakpoints: Array<XBreakpoint<*>> get() = breakpoints.toTypedArray()

  override fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?): XLineBreakpoint<P> =
    LineBreakpoint(type, fileUrl, line, properties).also { breakpoint ->
      breakpoints.add(breakpoint)
      listeners.forEach { it.breakpointAdded(breakpoint) }
    }

  override fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (breakpoints.remove(breakpoint)) listeners.forEach { it.breakpointRemoved(breakpoint) }
  }

  override fun addBreakpointListener(listener: XBreakpointListener<XBreakpoint<*>>, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  private inner class LineBreakpoint<P : XBreakpointProperties<*>>(
    override val type: XLineBreakpointType<P>,
    override val fileUrl: String,
    override val line: Int,
    override val properties: P?,
  ) : XLineBreakpoint<P> {
    private fun changed(old: Any?, new: Any?) {
      if (old != new && this in breakpoints) listeners.forEach { it.breakpointChanged(this) }
    }

    override var isEnabled: Boolean by Delegates.observable(true) { _, old, new -> changed(old, new) }

    override var conditionExpression: XExpression? by Delegates.observable(null) { _, old, new -> changed(old, new) }

    override val sourcePosition: XSourcePosition?
      get() = VirtualFileManager.getInstance().findFileByUrl(fileUrl)?.let { XSourcePositionImpl.create(it, line) }
  }
}
