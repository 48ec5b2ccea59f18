package fleet.backend.debug

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugStackId
import fleet.protocol.debug.DebugVariableId
import java.util.concurrent.ConcurrentHashMap

/**
 * One stop of a session: the stacks, frames and variables handed out during it, by the ids the
 * client uses to ask for more. They are valid until the session resumes.
 */
class DebugSuspension(val suspendContext: XSuspendContext, val id: fleet.protocol.debug.DebugSuspensionId) {
  val stacks: MutableMap<DebugStackId, XExecutionStack> = ConcurrentHashMap()
  val stackFrames: MutableMap<DebugStackFrameId, XStackFrame> = ConcurrentHashMap()
  val stackVariables: MutableMap<DebugVariableId, XValue> = ConcurrentHashMap()
}
