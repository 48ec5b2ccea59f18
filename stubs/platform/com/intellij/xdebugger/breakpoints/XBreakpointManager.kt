// Stands in for the IDE platform: a project's breakpoints, with listeners told of each added, changed and removed one.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.Disposable

interface XBreakpointManager {
  val allBreakpoints: Array<XBreakpoint<*>>

  fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?): XLineBreakpoint<P>

  fun removeBreakpoint(breakpoint: XBreakpoint<*>)

  fun addBreakpointListener(listener: XBreakpointListener<XBreakpoint<*>>, parentDisposable: Disposable)
}

interface XBreakpointListener<B : XBreakpoint<*>> {
  fun breakpointAdded(breakpoint: B) {}

  fun breakpointRemoved(breakpoint: B) {}

  fun breakpointChanged(breakpoint: B) {}
}
