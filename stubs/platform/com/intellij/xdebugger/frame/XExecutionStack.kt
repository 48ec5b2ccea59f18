// Stands in for the IDE platform: one execution stack (a thread) of a suspended program; it hands its frames to a container.
package com.intellij.xdebugger.frame

import javax.swing.Icon

abstract class XExecutionStack(val displayName: String, val icon: Icon? = null) {
  abstract val topFrame: XStackFrame?

  abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)

  interface XStackFrameContainer : XValueCallback {
    /** Whether the caller no longer needs the frames. */
    val isObsolete: Boolean get() = false

    fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
  }
}
