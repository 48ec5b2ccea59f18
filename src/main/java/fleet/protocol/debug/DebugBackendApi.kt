/*
 * Declares suspending debugger backend calls for breakpoints, sessions, stack inspection and
 * expressions. startSession takes the DebugSessionId, and connectToSession, the listing calls and
 * evaluate take that same id. connectToSession pairs an incoming Flow of commands with a wrapped
 * stream of DebugSessionState. The listing calls step from stacks to frames to variables to child
 * variables, each scoped by session and suspension. Nine of the fifteen calls return an RpcResult
 * paired with DebugQueryFailure.
 */
package fleet.protocol.debug

import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.rpc.FleetApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

interface DebugBackendApi : FleetApi {
  suspend fun loadBreakpoints(): RpcResult<List<DebugBreakpoint>, DebugQueryFailure>
  suspend fun getSupportedDebuggers(): Flow<List<DebuggerId>>
  /**
   * Unlike updateBreakpoint and removeBreakpoint, which return nothing, this reports a Boolean
   * outcome.
   */
  suspend fun addBreakpoint(breakpoint: DebugBreakpoint): Boolean
  suspend fun updateBreakpoint(breakpoint: DebugBreakpoint)
  suspend fun removeBreakpoint(breakpointId: DebugBreakpointId)
  suspend fun startSession(platform: DebuggerId, sessionId: DebugSessionId, projectRootId: ProjectRootId, parameters: JsonElement): RpcResult<Unit, DebugQueryFailure>
  suspend fun connectToSession(sessionId: DebugSessionId, commandsFlow: Flow<DebugSessionCommand>): RpcResult<FlowWrapper<DebugSessionState>, DebugQueryFailure>
  suspend fun listStacks(sessionId: DebugSessionId, suspensionId: DebugSuspensionId): RpcResult<List<DebugStack>, DebugQueryFailure>
  suspend fun listStackFrames(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, stackId: DebugStackId): RpcResult<List<DebugStackFrame>, DebugQueryFailure>
  suspend fun listFrameVariables(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId): RpcResult<List<DebugVariable>, DebugQueryFailure>
  /**
   * fetchMoreAction defaults to null, so callers with no DebugVariableAction.FetchMore can omit
   * it.
   */
  suspend fun listVariableChildren(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, variableId: DebugVariableId, fetchMoreAction: DebugVariableAction.FetchMore? = null): RpcResult<List<DebugVariable>, DebugQueryFailure>
  suspend fun collectProcessesToAttach(platform: DebuggerId): RpcResult<List<ProcessAttachInfo>, DebugQueryFailure>
  /**
   * The expression is named by a DebugExpressionId, the same id type that createOrUpdateExpression
   * and removeExpression take.
   */
  suspend fun evaluate(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId, expression: DebugExpressionId): RpcResult<DebugVariable, DebugQueryFailure>
  suspend fun createOrUpdateExpression(expressionId: DebugExpressionId, documentId: UID, debuggerId: DebuggerId)
  suspend fun removeExpression(expressionId: DebugExpressionId)
}
