package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

/**
 * A file on one file-system host of the workspace.
 */
@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  override fun toString(): String = "$hostId:$path"

  /** The backend adds its own factories (from virtual-file paths, remote paths) as extensions. */
  companion object {
    /** An address that names no file: a host id that no host has, at the Unix root. */
    val INVALID: FileAddress = FileAddress(HostId(UID("invalid")), ProtocolPath(Root.Unix, emptyList()))
  }
}
