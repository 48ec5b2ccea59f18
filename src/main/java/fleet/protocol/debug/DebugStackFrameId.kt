/*
 * Wraps a UID in a serializable data class, encoding it through UIDSerializer.
 */
package fleet.protocol.debug

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
data class DebugStackFrameId(
  @Serializable(with = UIDSerializer::class)
  val id: UID
)
