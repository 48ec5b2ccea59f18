/*
 * Suspends until the cancellation channel closes, reading and discarding every element it
 * delivers.
 */
package fleet.rpc.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach

internal class CancellationCollector(private val data: Scope) {
  suspend operator fun CoroutineScope.invoke() {
    // consumeEach also cancels the channel if draining stops early.
    data.cancellation.consumeEach { /*drain channel*/ }
  }
}
