/*
 * Passes an expression's evaluation result from the debugger evaluator back to an RPC caller that
 * is waiting on a deferred. An error completes the deferred at once with a failure. A successful
 * value is handed to an EvaluatedSuspendBlock launched on the global connection, which completes
 * the deferred later.
 */
package fleet.backend.debug

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import fleet.api.RpcResult
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugVariable
import kotlinx.coroutines.CompletableDeferred

class EvaluateCallback internal constructor(
  private val deferred: CompletableDeferred<RpcResult<DebugVariable, DebugQueryFailure>>,
  private val xExpression: XExpression,
  private val suspension: DebugSuspension,
) : XDebuggerEvaluator.XEvaluationCallback {
  override fun errorOccurred(errorMessage: String) {
    deferred.complete(RpcResult.failure(DebugQueryFailure.Failure(errorMessage)))
  }

  override fun evaluated(result: XValue) {
    // The deferred stays pending until the launched block runs and completes it.
    globalFleetConnection.launch(EvaluatedSuspendBlock(result, xExpression, suspension, deferred))
  }
}
