/*
 * Turns an evaluated debugger value into a watch variable, records the raw value in the suspension
 * and completes the waiting RPC deferred with the variable.
 */
package fleet.backend.debug

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.frame.XValue
import fleet.api.RpcResult
import fleet.api.codeinsight.DebugProtocolIcons
import fleet.backend.workspace.FleetConnection
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugVariable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class EvaluatedSuspendBlock(
  private val result: XValue,
  private val xExpression: XExpression,
  private val suspension: DebugSuspension,
  private val deferred: CompletableDeferred<RpcResult<DebugVariable, DebugQueryFailure>>,
) : suspend CoroutineScope.(FleetConnection) -> Unit
{
  override suspend fun invoke(scope: CoroutineScope, connection: FleetConnection) {
    // The conversion gets depth 0 and the expression text. The copy below only swaps the icon and
    // keeps the id and other fields.
    val debugVariable = result.toDebugVariable(0, xExpression.expression)
    val watchVariable = debugVariable.copy(
      presentation = debugVariable.presentation.copy(
        icon = DebugProtocolIcons.watch
      )
    )
    // The raw value is stored under the watch variable's id before completion, so the map already
    // holds that id when the caller receives the result.
    suspension.stackVariables[watchVariable.id] = result

    deferred.complete(RpcResult.success(watchVariable))
  }
}
