/*
 * Builds a deferred, indented log line describing one executor step and its millisecond budget.
 */
package fleet.util

import fleet.util.TimeoutShutdownDSL.Executor
import fleet.util.TimeoutShutdownDSL.Step

internal fun stepMessage(executor: Executor, index: Int, step: Step, budgetMs: Long): () -> String {
  return { "  ${executor.describeStep(step, index)}, timeout=${budgetMs}ms" }
}
