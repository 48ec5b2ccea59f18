/*
 * Packages an fsd RPC call as a no-argument suspend function for withMissingFsdStrategy. Each
 * invocation builds a fresh FsRpcCallBody from the stored connection, host, dry run reference and
 * erased body.
 */
package fleet.backend.fs

import fleet.api.HostId
import fleet.backend.workspace.FleetConnection
import fleet.rpc.client.withoutAwaitingForReconnect
import java.util.concurrent.atomic.AtomicReference

internal class FsRpcCallLambda(
  private val connection: FleetConnection,
  private val hostId: HostId,
  private val dryRunSessionReference: AtomicReference<*>,
  private val body: Function3<*, *, *, *>,
) : suspend () -> Any? {
  override suspend operator fun invoke(): Any? {
    return withoutAwaitingForReconnect { FsRpcCallBody(connection, hostId, dryRunSessionReference, body)() }
  }
}
