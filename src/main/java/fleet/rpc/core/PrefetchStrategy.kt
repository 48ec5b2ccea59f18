package fleet.rpc.core

import kotlin.math.min

/**
 * How many elements the consumer of a stream lets the producer send ahead: [initial] at first, then each time a
 * batch is consumed a next batch, grown by [factor] up to [max].
 */
data class PrefetchStrategy(val initial: Int, val factor: Int, val max: Int) {
  fun next(batch: Int): Int = min(max, batch * factor)

  companion object {
    val default: PrefetchStrategy = PrefetchStrategy(initial = 16, factor = 1, max = 16)
    val exponential: PrefetchStrategy = PrefetchStrategy(initial = 1, factor = 2, max = 1024)
  }
}
