/*
 * Applies batches of code insight transactions to the backend workspace in order while a shared
 * guard flag is set.
 */
package fleet.backend.workspace

import fleet.api.workspace.CodeInsightTransaction
import fleet.backend.fs.CodeChangeGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CodeInsightCollector<T>(
  val `$durableScope`: CoroutineScope,
  val `$workspace`: BackendWorkspace,
) : FlowCollector<ArrayList<CodeInsightTransaction>> {
  // Applies each batch of transactions while holding the code change guard
  override suspend fun emit(txs: ArrayList<CodeInsightTransaction>) {
    // Throws if the flag is already set, so a batch cannot start while the guard is held.
    require(CodeChangeGuard.isInsideTransaction.compareAndSet(false, true))
    try {
      for (e: CodeInsightTransaction in txs) {
        val r: Result<Unit> = runCatching { `$workspace`.processBroadcast(e) }
        val f: Throwable? = r.exceptionOrNull()
        if (f != null) {
          val it: Throwable = f
          val logger = BackendWorkspace.logger
          if (logger.isErrorEnabled) {
            logger.error(it, "Failed to process " + e)
          }
          // The first failure ends the batch, and the remaining transactions are skipped.
          throw TransactionNotAppliedException(f)
        }
      }
    } finally {
      // Runs on failure too, so the flag is cleared before the exception leaves.
      require(CodeChangeGuard.isInsideTransaction.compareAndSet(true, false))
    }
  }
}
