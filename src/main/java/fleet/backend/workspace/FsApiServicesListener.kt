/*
 * Adapts BackendWorkspace.listenFsApiServices into a suspending function of a CoroutineScope,
 * forwarding the stored client and topology flow.
 */
package fleet.backend.workspace

import fleet.api.HostId
import fleet.rpc.client.FleetClient
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class FsApiServicesListener(
  private val client: FleetClient,
  private val topologyFlow: MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The given scope is unused, so the call runs in the caller's coroutine.
   */
  override suspend fun invoke(p1: CoroutineScope) {
    BackendWorkspace.listenFsApiServices(client, topologyFlow)
  }
}
