package fleet.backend.codeinsight.symbols

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ResultCollectorLambda(
  private val that: Flow<BackendFindSymbolsApi.FilteringState>,
  private val lastItemEmitted: Ref.ObjectRef<BackendFindSymbolsApi.FilteringState>,
) {
  // Re-emits every item of the flow and remembers the most recent one.
  suspend operator fun invoke(collector: FlowCollector<in BackendFindSymbolsApi.FilteringState>) {
    that.collect {
      // Stored before emitting, so the item stays recorded even if the downstream collector throws
      // or cancels.
      lastItemEmitted.element = it
      collector.emit(it)
    }
  }
}
