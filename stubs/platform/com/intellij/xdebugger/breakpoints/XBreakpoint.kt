// Stands in for the IDE platform: a breakpoint with its properties.
package com.intellij.xdebugger.breakpoints

interface XBreakpoint<P : XBreakpointProperties<*>> {
  val properties: P?
}
