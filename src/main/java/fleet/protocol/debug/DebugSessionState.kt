/*
 * Represents a debug session as either running or suspended under a suspension ID, and can be
 * serialized with kotlinx.serialization.
 */
package fleet.protocol.debug

import kotlinx.serialization.Serializable

@Serializable
sealed class DebugSessionState {
  @Serializable
  data class Suspended(val suspensionId: DebugSuspensionId) : DebugSessionState() {
    companion object

  }
  /**
   * Running holds no data, so one shared instance stands for every running session.
   */
  @Serializable
  object Running : DebugSessionState()
}
