/*
 * Wraps a UID as a host identifier that prints as the UID and serializes through HostIdSerializer.
 */
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable(with = HostIdSerializer::class)
data class HostId(val uid: UID) {
  override fun toString(): String {
    return uid.toString()
  }

  companion object {
    @JvmStatic
    var label: String? = null
  }
}
