/*
 * Suspends until the result deferred completes, returning its value or rethrowing its failure;
 * both arguments go unused.
 */
package fleet.backend

import fleet.backend.workspace.FleetConnection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class AwaitResultAction(
  private val resultDeferred: CompletableDeferred<Any?>,
) : suspend (CoroutineScope, FleetConnection) -> Any? {
  override suspend fun invoke(coroutineScope: CoroutineScope, fleetConnection: FleetConnection): Any? {
    return resultDeferred.await()
  }
}
