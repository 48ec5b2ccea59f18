/*
 * Wraps a UID as a workspace identifier, printed as and parsed from the UID's string form.
 */
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable(with = WorkspaceIdSerializer::class)
data class WorkspaceId(val uid: UID) {
  override fun toString(): String = uid.toString()

  companion object {
    fun fromString(id: String): WorkspaceId = WorkspaceId(UID(id))
  }
}
