/*
 * Gives backend info per host id, immediately or after suspending.
 */
package fleet.backend.workspace

import fleet.api.HostId

interface BackendTopology {
  operator fun get(hostId: HostId): FsdBackendInfo?

  suspend fun waitFor(hostId: HostId, timeout: Long = -1L): FsdBackendInfo?
}
