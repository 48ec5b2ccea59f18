package fleet.backend.codeinsight

import fleet.util.UID
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that equal the given document id.
class DocumentIdFilterCollector<T>(private val collector: FlowCollector<T>, private val documentId: UID) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Every value must be a non-null UID; anything else throws here.
    if ((value as UID) == documentId) {
      collector.emit(value)
    }
  }
}
