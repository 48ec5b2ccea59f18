// Stands in for the IDE platform: a breakpoint on a line (0-based) of a file, and the types of such breakpoints.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface XLineBreakpoint<P : XBreakpointProperties<*>> : XBreakpoint<P> {
  val fileUrl: String

  val line: Int
}

abstract class XLineBreakpointType<P : XBreakpointProperties<*>>(id: String, title: String) : XBreakpointType<XLineBreakpoint<P>, P>(id, title) {
  open fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean = false

  abstract fun createBreakpointProperties(file: VirtualFile, line: Int): P?
}

/** What a debug process does with the breakpoints of one type: it sets them in the debugged program and removes them. */
abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<out XBreakpointType<B, *>>) {
  abstract fun registerBreakpoint(breakpoint: B)

  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
