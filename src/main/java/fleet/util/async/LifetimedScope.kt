package fleet.util.async

import fleet.util.lifetimes.Lifetime
import fleet.util.lifetimes.LifetimeSource
import fleet.util.lifetimes.nested
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job

fun <TJob : Job> jobWithLifetimedScope(
  lifetime: Lifetime,
  builder: (LifetimedCoroutineScope) -> TJob,
): TJob {
  // Nested, so the scope ends with the parent lifetime or when the job completes.
  val lSource = lifetime.nested()
  val res = builder(LifetimedCoroutineScope(lSource))
  // Terminating cancels the scope's job, stopping children launched there after the builder's job
  // ends.
  res.invokeOnCompletion { lSource.terminate() }
  return res
}

/**
 * create a named coroutine context with a lifetime attached
 */
fun lifetimedNamedContext(lifetime: Lifetime, name: String?): CoroutineContext {
  val lctx: CoroutineContext = LifetimeContextElement(lifetime)
  return if (name != null) {
    lctx + CoroutineName(name)
  }
  else {
    lctx
  }
}

/**
 * Return a Job that is bound to the provided LifetimeSource, the returned Job will be canceled
 * when the linked LifetimeSource is terminated. Also, bound LifetimeSource will be
 * terminated when the returned Job completes
 */
fun LifetimeSource.toJob(): CompletableJob {
  val job = Job()
  this.add { job.cancel() }
  // Completion handlers also run on cancellation or failure, so the source always terminates.
  job.invokeOnCompletion { this.terminate() }
  return job
}
