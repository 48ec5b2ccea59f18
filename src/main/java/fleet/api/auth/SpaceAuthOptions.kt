/*
 * Pairs a space instance string with a workspace identifier.
 */
package fleet.api.auth

import fleet.api.WorkspaceId
import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer.
 */
@Serializable
data class SpaceAuthOptions(
  val spaceInstance: String,
  val workspaceId: WorkspaceId,
)
