/*
 * Invoking an instance cancels the connection job and suspends until that job completes.
 */
package fleet.rpc.server

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal class ConnectionJobCanceller(private val connectionJob: Job) {
  suspend operator fun invoke() {
    connectionJob.cancelAndJoin()
  }
}
