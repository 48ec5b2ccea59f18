package fleet.util.async

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

private sealed class ChunkedEvent<out T> {
  data class Payload<out T>(val payload: T) : ChunkedEvent<T>()
  /**
   * Unit parameter exists because a data class needs at least one.
   */
  data class Tick<out T>(val useless: Unit = Unit) : ChunkedEvent<T>()
  data class Done<out T>(val useless: Unit = Unit) : ChunkedEvent<T>()
}

private const val CHUNK_INTERVAL_MS = 50L

/**
 * Groups the values that arrive within each interval into one [transform]ed chunk; the values
 * left at the end form the last chunk. Intervals without values give no chunk.
 */
fun <T, R> Flow<T>.chunked(transform: (List<T>) -> R): Flow<R> = channelFlow {
  val events = Channel<ChunkedEvent<T>>(Channel.UNLIMITED)
  launch {
    collect { events.send(ChunkedEvent.Payload(it)) }
    events.send(ChunkedEvent.Done())
  }
  val ticker = launch {
    while (true) {
      delay(CHUNK_INTERVAL_MS)
      events.send(ChunkedEvent.Tick())
    }
  }
  val chunk = ArrayList<T>()
  for (event in events) {
    if (event is ChunkedEvent.Payload) {
      chunk.add(event.payload)
      continue
    }
    if (chunk.isNotEmpty()) {
      send(transform(chunk.toList()))
      chunk.clear()
    }
    if (event is ChunkedEvent.Done) break
  }
  ticker.cancel()
}
