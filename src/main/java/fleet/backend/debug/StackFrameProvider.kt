/*
 * Holds a stack frame and its id, and builds the protocol frame only when invoked, converting it
 * anew on each call.
 */
package fleet.backend.debug

import com.intellij.xdebugger.frame.XStackFrame
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId

internal class StackFrameProvider(
  private val xStackFrame: XStackFrame,
  private val debugStackFrameId: DebugStackFrameId,
) : ()-> DebugStackFrame {
  override fun invoke(): DebugStackFrame {
    return xStackFrame.toDebugStackFrame(debugStackFrameId)
  }
}
