/*
 * Logs at info level how many items the last emitted filtering state held, together with the
 * completion cause, which is null on normal completion.
 */
package fleet.backend.codeinsight.symbols

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class LogTotalCountFoundOnComplete(private val lastItemEmitted: Ref.ObjectRef<BackendFindSymbolsApi.FilteringState>) {

  operator suspend fun invoke(collector: FlowCollector<BackendFindSymbolsApi.FilteringState>, completionReason: Throwable?) {
    val logger = BackendFindSymbolsApi.Companion.logger
    if (logger.isInfoEnabled) {
      // Both safe calls yield null when nothing was emitted or foundItems is null, so the message
      // then shows "null" rather than zero.
      val totalItemsDelivered = lastItemEmitted.element?.foundItems?.size
      logger.info("findSymbols delivered this many results: $totalItemsDelivered, completionReason=$completionReason")
    }
  }
}
