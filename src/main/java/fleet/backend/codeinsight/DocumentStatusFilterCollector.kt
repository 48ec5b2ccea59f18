package fleet.backend.codeinsight

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are true.
class DocumentStatusFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Every value must be a non-null Boolean, or this cast throws.
    if (value as Boolean) {
      downstream.emit(value)
    }
  }
}
