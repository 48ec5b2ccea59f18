package fleet.api.topology

import fleet.rpc.FleetApi
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** A provider that joins the workspace: it tells what it is and, as they change, the APIs it serves. */
interface TopologyEndpointApi : FleetApi {
  suspend fun subscribe(): Flow<ExternalProvider>
}

/** The qualified names of the API interfaces that a provider serves. */
@Serializable
data class Apis(val apis: Collection<String>)
