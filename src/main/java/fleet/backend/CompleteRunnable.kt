/*
 * When run, completes the deferred with the Result object itself as the value.
 */
package fleet.backend

import kotlinx.coroutines.CompletableDeferred
import kotlin.Result

class CompleteRunnable(
  private val deferred: CompletableDeferred<Any?>,
  private val result: Result<Any?>,
) : Runnable {
  override fun run() {
    deferred.complete(result)
  }
}
