package fleet.api

import fleet.api.workspace.document.MediaType
import fleet.rpc.FleetApi

import kotlinx.coroutines.flow.Flow

/**
 * Supported media types come as a Flow of lists, not one result.
 */
interface LocationServiceApi : FleetApi {
  // Media types this service can handle.
  suspend fun getSupportedMediaTypes(): Flow<List<MediaType>>

  // Whether this service handles files outside the workspace roots.
  suspend fun isSupportFilesOutsideRoots(): Boolean
}
