/*
 * Builds a deferred log message reporting that an executor finished shutting down.
 */
package fleet.util

import fleet.util.TimeoutShutdownDSL.Executor

internal fun shutdownDoneMessage(executor: Executor, startMs: Long, timeoutMs: Long): () -> String {
  return {
    // Elapsed time is taken on evaluation: start 1000, now 1250 prints time=250.
    val elapsedMs = System.currentTimeMillis() - startMs
    "Finished shutting down ${executor.debugName} in time=$elapsedMs/$timeoutMs"
  }
}
