/*
 * Counts permits spent one at a time by a single producer, suspending it when none remain. All
 * state sits in one atomic snapshot: withdrawSuspend decrements it or parks its continuation
 * there, and refill or cancel swap the snapshot and resume whichever continuation they removed.
 */
package fleet.rpc.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class Budget(initial: Int) {
  data class State(val cancellation: CancellationException?, val budget: Int, val continuation: CancellableContinuation<Unit>?)

  private val state = AtomicReference(State(null, initial, null))

  /**
   * Clamps at zero, so failed withdrawals never drive the budget negative.
   */
  private fun State.consume() = copy(budget = max(0, budget - 1))
  private fun State.addBudget(i: Int) = copy(budget = budget + i, continuation = null)
  private fun State.withCancellation(e: CancellationException): State = if (this.cancellation != null) this else copy(cancellation = e, continuation = null)

  /**
   * True only if the budget was positive before the update; 1 becomes 0 and succeeds, while 0
   * stays 0 and fails.
   */
  private fun tryWithdraw(): Boolean {
    val old = state.getAndUpdate { it.consume() }
    return old.budget > 0
  }

  private suspend fun await() {
    suspendCancellableCoroutine<Unit> { cont ->
      val st = state.updateAndGet {
        require(it.continuation == null) { "Budget is not intended to use by several producers" }
        // A refill or cancel landing after tryWithdraw is seen here, so the wakeup is not lost.
        if (it.budget <= 0) {
          if (it.cancellation != null) it
          else it.copy(continuation = cont)
        }
        else it
      }
      if (st.cancellation != null) cont.resumeWithException(st.cancellation)
      else if (st.budget > 0) cont.resume(Unit)

    }
  }

  suspend fun withdrawSuspend() {
    // A resume only signals new budget, so the withdrawal must be retried.
    while (!tryWithdraw()) {
      await()
    }
  }

  fun refill(quantity: Int) {
    require(quantity > 0)
    val old = state.getAndUpdate { it.addBudget(quantity) }
    old.continuation?.resume(Unit)
  }

  fun cancel(cause: CancellationException) {
    val old = state.getAndUpdate { it.withCancellation(cause) }
    // Only the first cancel resumes the waiter.
    if (old.cancellation != null) return
    old.continuation?.resumeWithException(cause)
  }

}
