/*
 * Bundles a debug session, stack frame and expression ID into one kotlinx-serializable value.
 */
package fleet.protocol.debug

import kotlinx.serialization.Serializable

@Serializable
data class DebugDocumentInfo(
  val sessionId: DebugSessionId,
  val frameId: DebugStackFrameId,
  val expressionId: DebugExpressionId
)
