package fleet.util.async

import fleet.util.lifetimes.Lifetime
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * CoroutineScope that immediately cancels the underlying coroutine scope when lifetime is terminated
 */
class LifetimedCoroutineScope(val lifetime: Lifetime) : CoroutineScope {
  /**
   * A Job without a parent: it stops only when cancelled, for example by lifetime termination.
   */
  private val job = Job()

  init {
    lifetime.add {
      job.cancel()
    }
  }

  override val coroutineContext: CompletableJob
    get() {
      return job
    }
}
