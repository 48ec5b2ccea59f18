// Stands in for the IDE platform: the state of a breakpoint that its type defines.
package com.intellij.xdebugger.breakpoints

abstract class XBreakpointProperties<T> {
  abstract fun getState(): T?

  abstract fun loadState(state: T)
}
