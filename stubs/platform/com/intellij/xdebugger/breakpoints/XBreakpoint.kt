// Stands in for the IDE platform: a breakpoint with its properties.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition

interface XBreakpoint<P : XBreakpointProperties<*>> {
  val properties: P?

  val type: XBreakpointType<*, *>

  var isEnabled: Boolean

  var conditionExpression: XExpression?

  val sourcePosition: XSourcePosition?
}
