package fleet.backend.debug

import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import fleet.backend.readAction
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Receives the frames of a stack: each gets an id in [suspension], and the whole list completes
 * [deferred] once the last frames came. The frames are no longer wanted once [job] ended.
 */
class StackFrameContainer(
  private val job: Job,
  private val deferred: CompletableDeferred<*>,
  private val suspension: DebugSuspension,
) : XExecutionStack.XStackFrameContainer {
  private val frames = mutableListOf<DebugStackFrame>()

  override val isObsolete: Boolean get() = !job.isActive

  override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
    for (frame in stackFrames) {
      val id = DebugStackFrameId(UID.random())
      suspension.stackFrames[id] = frame
      synchronized(frames) { frames.add(readAction(StackFrameProvider(frame, id))) }
    }
    @Suppress("UNCHECKED_CAST")
    if (last) (deferred as CompletableDeferred<List<DebugStackFrame>>).complete(synchronized(frames) { frames.toList() })
  }

  override fun errorOccurred(errorMessage: String) {
    deferred.completeExceptionally(IllegalStateException(errorMessage))
  }
}
