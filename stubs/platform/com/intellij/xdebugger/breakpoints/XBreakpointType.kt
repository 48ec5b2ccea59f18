// Stands in for the IDE platform: a kind of breakpoint, named by its id.
package com.intellij.xdebugger.breakpoints

abstract class XBreakpointType<B : XBreakpoint<P>, P : XBreakpointProperties<*>>(val id: String, val title: String)
