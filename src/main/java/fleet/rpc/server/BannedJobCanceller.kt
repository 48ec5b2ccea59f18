/*
 * Invoking an instance cancels the deferred set of banned UIDs, then suspends until it finishes.
 */
package fleet.rpc.server

import fleet.util.UID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

internal class BannedJobCanceller(private val banned: Deferred<Set<UID>>) {
  suspend operator fun invoke() {
    banned.cancelAndJoin()
  }
}
