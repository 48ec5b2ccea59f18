/*
 * Turns a flow of transactions into a flow of lists, each holding exactly one transaction, by
 * giving every upstream item to a Collector that passes it on at once.
 */
package fleet.backend.workspace

import fleet.api.workspace.CodeInsightTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wraps each [CodeInsightTransaction] of the upstream flow in a single-element list. */
class BackendWorkspaceMap(private val upstream: Flow<CodeInsightTransaction>) : Flow<ArrayList<CodeInsightTransaction>> {
  override suspend fun collect(collector: FlowCollector<ArrayList<CodeInsightTransaction>>) {
    // Each collect call builds its own Collector, so separate collectors share no state.
    upstream.collect(Collector(collector))
  }

  class Collector(private val downstream: FlowCollector<ArrayList<CodeInsightTransaction>>) : FlowCollector<CodeInsightTransaction> {
    override suspend fun emit(value: CodeInsightTransaction) {
      // A new list is built for every value, so downstream can keep or change it without touching
      // later emissions.
      downstream.emit(arrayListOf(value))
    }
  }
}
