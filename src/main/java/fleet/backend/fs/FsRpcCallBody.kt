/*
 * Finds one host's filesystem daemon route in the connection topology and passes a proxied FsApi,
 * with the shared dry-run session holder, to runWithDryRunSession to run the stored body.
 */
package fleet.backend.fs

import fleet.api.FsApi
import fleet.api.HostId
import fleet.backend.workspace.FleetConnection
import fleet.rpc.client.RpcTimeoutException
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class FsRpcCallBody(
  private val connection: FleetConnection,
  private val hostId: HostId,
  private val dryRunSessionReference: AtomicReference<*>,
  private val body: Any,
) {
  // Resolves the fsdaemon route on the host and runs the body against a proxy of its FsApi.
  suspend operator fun invoke(): Any? {
    val info = connection.topology.get(hostId) ?: throw RpcTimeoutException("No info about fsdaemon on host $hostId")
    // A missing topology entry and a greeting without a route raise the same RpcTimeoutException.
    val route = info.greeting?.route ?: throw RpcTimeoutException("No info about fsdaemon on host $hostId")
    val api = connection.api.proxy(FsApi::class, route)
    // These casts are unchecked, so the reference must hold DryRunSession values and the body must
    // have this suspend lambda type.
    @Suppress("UNCHECKED_CAST")
    return runWithDryRunSession(dryRunSessionReference as AtomicReference<DryRunSession?>, hostId, api, body as suspend CoroutineScope.(FsApi) -> Any?)
  }
}
