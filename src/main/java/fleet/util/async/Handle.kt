package fleet.util.async

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * A running service started by [handle]: its value once started, its job, and a way to stop it.
 */
class Handle<T> internal constructor(
  val job: Job,
  private val value: Deferred<T?>,
  private val shutdownSignal: CompletableJob,
) {
  /**
   * Waits for the value handed to onStart; fails if the job ended before.
   */
  @Suppress("UNCHECKED_CAST")
  internal suspend fun await(): T = value.await() as T

  /**
   * Lets onStart return, so the launcher winds down, and waits for its job to end.
   */
  suspend fun shutdownAndWait() {
    shutdownSignal.complete()
    job.join()
  }
}

/**
 * A scope whose [handle]s it keeps track of.
 */
interface HandleScope : CoroutineScope {
  fun <T : Any?> handle(launcher: suspend CoroutineScope.(onStart: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T>
}

/**
 * Ties [handle] to the calling coroutine: returns when its job ends; if the caller is cancelled
 * first, the handle is shut down and awaited.
 */
suspend fun handleChild(handle: Handle<*>) {
  try {
    handle.job.join()
  }
  finally {
    withContext(NonCancellable) {
      runHandleShutdown(handle)
    }
  }
}

/**
 * Runs [body] on the handle's value, then shuts the handle down, also when body fails.
 */
suspend fun <T, R> use(handle: Handle<T>, body: suspend (T) -> R): R {
  try {
    return body(handle.await())
  }
  finally {
    withContext(NonCancellable) {
      handle.shutdownAndWait()
    }
  }
}
