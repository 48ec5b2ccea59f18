/*
 * Serializable record holding a debug variable's identity, index and display data, with an
 * optional action.
 */
package fleet.protocol.debug

import kotlinx.serialization.Serializable

@Serializable
data class DebugVariable(
  val id: DebugVariableId,
  val idx: Int,
  val action: DebugVariableAction?,
  val presentation: DebugVariablePresentation,
)
