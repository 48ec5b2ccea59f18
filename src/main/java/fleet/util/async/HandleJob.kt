package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob

private suspend fun <T : Any?> handleJob(
  value: CompletableDeferred<T?>,
  shutdownSignal: CompletableJob,
  result: T?,
) {
  // Result is published before waiting, so the job outlives it until shutdown.
  value.complete(result)
  shutdownSignal.join()
}
