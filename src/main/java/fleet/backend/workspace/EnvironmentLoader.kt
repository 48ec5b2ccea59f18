package fleet.backend.workspace

import fleet.api.ExecApi
import fleet.api.getEnvironment
import fleet.rpc.client.FleetClient
import fleet.util.UID

/**
 * Fetches the environment variables reported by the [ExecApi] service at [route].
 */
class EnvironmentLoader(
  private val client: FleetClient,
  private val route: UID,
) {
  suspend fun load(): Map<String, String> {
    // A fresh proxy is built on every call; nothing is cached between loads.
    val api = client.api.proxy(ExecApi::class, route)
    return api.getEnvironment()
  }
}
