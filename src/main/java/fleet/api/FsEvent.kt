package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A change under a watched path. */
@Serializable
sealed class FsEvent {
  abstract val path: ProtocolPath

  @Serializable
  @SerialName("Changed")
  data class Changed(override val path: ProtocolPath, val isDirectory: Boolean) : FsEvent()

  @Serializable
  @SerialName("Removed")
  data class Removed(override val path: ProtocolPath) : FsEvent()

  /** Too much changed to list: everything under [path] must be read again. */
  @Serializable
  @SerialName("Rescan")
  data class Rescan(override val path: ProtocolPath) : FsEvent()
}
