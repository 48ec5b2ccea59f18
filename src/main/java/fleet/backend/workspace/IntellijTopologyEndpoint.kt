package fleet.backend.workspace

import fleet.api.HostId
import fleet.api.topology.Apis
import fleet.api.topology.ExternalProvider
import fleet.api.topology.ProviderDescription
import fleet.api.topology.TopologyEndpointApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

/** How this backend presents itself to the workspace: its provider route, process, host and the APIs it serves. */
class IntellijTopologyEndpoint(
  val route: UID,
  val processId: UID,
  val backendHostId: HostId,
  val workspaceName: String,
) {
  private val state = MutableStateFlow<ExternalProvider?>(null)

  /** The current description, once [update] has published the service names. */
  val provider: Flow<ExternalProvider> get() = state.filterNotNull()

  fun update(serviceNames: Set<String>) {
    state.value = ExternalProvider(ProviderDescription(route, processId, backendHostId, workspaceName), Apis(serviceNames))
  }
}

/** Serves the [endpoint]'s description, and each change of it, to the workspace. */
class TopologyEndpointHandler(private val endpoint: IntellijTopologyEndpoint) : TopologyEndpointApi {
  override suspend fun subscribe(): Flow<ExternalProvider> = endpoint.provider
}
