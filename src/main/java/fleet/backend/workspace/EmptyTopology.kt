/*
 * Topology with no backends: every lookup and wait returns null at once, whatever the timeout.
 */
package fleet.backend.workspace

import fleet.api.HostId

internal object EmptyTopology : BackendTopology {
  override fun get(hostId: HostId): FsdBackendInfo? = null
  override suspend fun waitFor(hostId: HostId, timeout: Long): FsdBackendInfo? = null
}
