/*
 * Suspends until a callback-style handler resumes the continuation it is given; a nested lifetime
 * cancels that continuation with a CancellationException if the parent lifetime terminates first,
 * and the extension optionally adds a timeout around the same path.
 */
package fleet.util.async

import fleet.util.lifetimes.Lifetime
import fleet.util.lifetimes.nested
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

suspend fun <TResult> suspendCancelableCoroutine(lifetime: Lifetime, handler: (CancellableContinuation<TResult>) -> Unit): TResult =
  if (lifetime.isTerminated) {
    // An already terminated lifetime fails at once, before the handler runs.
    throw lifetimeTerminated()
  }
  else {
    val nested = lifetime.nested()
    try {
      suspendCancellableCoroutine { continuation ->
        // cancel the pending continuation once the lifetime terminates
        nested.add {
          continuation.cancel(lifetimeTerminated())
        }
        handler(continuation)
      }
    }
    finally {
      // Ends the nested lifetime on every exit: resumed, cancelled or thrown.
      nested.terminate()
    }
  }

suspend fun <T> Lifetime.suspendCancellableCoroutineWithTimeout(timeoutMillis: Long = 0L, handler: (Continuation<T?>) -> Unit): T? =
  if (timeoutMillis <= 0L) {
    suspendCancelableCoroutine<T?>(this, handler)
  }
  else {
    withTimeout(timeoutMillis) {
      suspendCancelableCoroutine<T?>(this@suspendCancellableCoroutineWithTimeout, handler)
    }
  }

private fun lifetimeTerminated() = CancellationException("Lifetime terminated.")
