/*
 * Looks up backend info by host in a state flow of maps, either from the current map or by
 * suspending until the host appears.
 */
package fleet.backend.workspace

import fleet.api.HostId
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

class FlowBasedBackendTopology(
  private val flow: StateFlow<PersistentMap<HostId, FsdBackendInfo>>,
) : BackendTopology {
  override fun get(hostId: HostId): FsdBackendInfo? = flow.value[hostId]

  override suspend fun waitFor(hostId: HostId, timeout: Long): FsdBackendInfo? =
    withTimeoutOrNull(timeout) {
      // Returns at once if the host is already present, or null once timeout milliseconds pass.
      flow.mapNotNull { it[hostId] }.first()
    }
}
