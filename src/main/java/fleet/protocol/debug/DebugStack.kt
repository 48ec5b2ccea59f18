/*
 * Serializable value pairing a stack presentation with its identifier, encoded through
 * kotlinx.serialization.
 */
package fleet.protocol.debug

import kotlinx.serialization.Serializable

@Serializable
data class DebugStack(
  val presentation: DebugStackPresentation,
  val id: DebugStackId,
)
