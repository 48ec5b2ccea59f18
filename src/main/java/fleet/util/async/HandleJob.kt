package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private suspend fun <T : Any?> handleJob(
  value: CompletableDeferred<T?>,
  shutdownSignal: CompletableJob,
  result: T?,
) {
  // Result is published before waiting, so the job outlives it until shutdown.
  value.complete(result)
  shutdownSignal.join()
}

/**
 * Launches [launcher]; the value it hands to onStart becomes the handle's value, and onStart
 * suspends until [Handle.shutdownAndWait] is called.
 */
fun <T : Any?> CoroutineScope.handle(launcher: suspend CoroutineScope.(onStart: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T> {
  val value = CompletableDeferred<T?>()
  val shutdownSignal = Job()
  val job = launch {
    launcher { result -> handleJob(value, shutdownSignal, result) }
  }
  job.invokeOnCompletion { cause ->
    // No effect once started: only a launcher that ends before onStart fails the value.
    value.completeExceptionally(cause ?: IllegalStateException("Handle finished before it started"))
  }
  return Handle(job, value, shutdownSignal)
}
