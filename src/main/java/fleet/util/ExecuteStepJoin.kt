package fleet.util

import kotlinx.coroutines.Job

// Suspends until the given job has completed.
internal class ExecuteStepJoin(
  private val job: Job,
) {
  suspend operator fun invoke() {
    // join does not rethrow the job's failure; it throws only if the caller is cancelled.
    job.join()
  }
}
