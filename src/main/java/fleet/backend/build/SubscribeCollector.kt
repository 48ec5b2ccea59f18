/*
 * Each emitted list is sent to a producer channel only from a shared index onward, and that index
 * then moves to the list's size.
 */
package fleet.backend.build

import fleet.api.BuildProgressEvent
import io.lacuna.bifurcan.List
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class SubscribeCollector(
  private val eventIndex: Ref.LongRef,
  private val scope: ProducerScope<BuildProgressEvent>
) : FlowCollector<List<BuildProgressEvent>> {
  override suspend fun emit(value: List<BuildProgressEvent>) {
    // With the index at 3 and five events, only events 3 and 4 are sent.
    for (event in value.slice(eventIndex.element, value.size()).iterator()) {
      scope.send(event)
    }
    eventIndex.element = value.size()
  }
}
