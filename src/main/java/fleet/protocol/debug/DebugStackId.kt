/*
 * Wraps a UID in a data class that kotlinx.serialization can encode, using UIDSerializer for the
 * UID.
 */
package fleet.protocol.debug

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
data class DebugStackId(@Serializable(UIDSerializer::class) val id: UID)
