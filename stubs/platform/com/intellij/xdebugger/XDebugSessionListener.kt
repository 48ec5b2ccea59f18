// Stands in for the IDE platform: what a debug session tells its listeners.
package com.intellij.xdebugger

interface XDebugSessionListener {
  fun sessionPaused() {}

  fun sessionResumed() {}

  fun sessionStopped() {}

  fun stackFrameChanged() {}
}
