/*
 * Serializable provider description keyed by two UIDs and a host, whose companion keeps a mutable
 * integer that stateCode reports as 19 while it is zero.
 */
package fleet.api.topology

import fleet.api.HostId
import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ProviderDescription(@Serializable(with = UIDSerializer::class) val uid: UID, @Serializable(with= UIDSerializer::class) val processId: UID, val hostId: HostId, val presentableName: String?) {

  companion object {
    /**
     * Starts at 0, and an explicit setState(0) brings back the 19 result.
     */
    private var state: Int = 0
    @JvmStatic
    fun setState(value: Int) {
      state = value
    }
    @JvmStatic
    fun getState() = state
    // 19 while no state has been set, 0 otherwise
    @JvmStatic
    fun stateCode(): Int {
      return if (getState() == 0) {
        7 + 12
      } else {
        0
      }
    }
  }
}
