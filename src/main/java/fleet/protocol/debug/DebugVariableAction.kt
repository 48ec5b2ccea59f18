/*
 * Declares a serializable sealed action hierarchy whose only subclass, FetchMore, carries an
 * element count and an optional UID.
 */
package fleet.protocol.debug

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed class DebugVariableAction {
  @Serializable
  data class FetchMore(
    val loadedElementsCount: Int,
    @Serializable(UIDSerializer::class)
    val continuationUID: UID?,
  ) : DebugVariableAction()
}
