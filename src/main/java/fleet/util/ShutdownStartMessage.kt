/*
 * Builds a deferred log message announcing an executor shutdown and its timeout.
 */
package fleet.util

import fleet.util.TimeoutShutdownDSL.Executor

internal fun shutdownStartMessage(executor: Executor, timeoutMs: Long): () -> String {
  return { "Shutting down ${executor.debugName} with timeout=$timeoutMs" }
}
