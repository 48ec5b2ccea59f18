/*
 * Immutable serializable record pairing a ProtocolPath with a downloaded flag.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer.
 */
@Serializable
data class DownloadCacheInfo(
  val path: ProtocolPath,
  val isDownloaded: Boolean
)
