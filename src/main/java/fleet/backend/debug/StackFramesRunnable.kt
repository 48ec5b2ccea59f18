/*
 * Asks an execution stack for its frames, starting at index 0. The frames go to a
 * StackFrameContainer that carries the job, the deferred and the suspension.
 */
package fleet.backend.debug

import com.intellij.xdebugger.frame.XExecutionStack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class StackFramesRunnable(
  private val xStack: XExecutionStack,
  private val job: Job,
  private val deferred: CompletableDeferred<*>,
  private val suspension: DebugSuspension,
) : Runnable {
  override fun run() = xStack.computeStackFrames(0, StackFrameContainer(job, deferred, suspension))
}
