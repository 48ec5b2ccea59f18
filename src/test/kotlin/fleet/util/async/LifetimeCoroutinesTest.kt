/*
 * Tests how lifetimes bridge to coroutines. A suspendCancelableCoroutine bound to a lifetime is
 * cancelled when the lifetime terminates, and it fails at once on a lifetime that has already
 * ended. toJob links a Job and a LifetimeSource in both directions.
 */
package fleet.util.async

import fleet.util.lifetimes.LifetimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LifetimeCoroutinesTest {
  @Test
  fun `a lifetime's end cancels a suspended call, and a call on an ended lifetime fails at once`() = runBlocking {
    val lifetime = LifetimeSource()
    val pending = async { suspendCancelableCoroutine<Int>(lifetime) { } }
    // yield lets the async start and suspend before the lifetime is terminated.
    yield()
    lifetime.terminate()
    assertThrows<CancellationException> { runBlocking { pending.await() } }
    // The block resumes with 1, but the terminated lifetime wins and the call throws
    // CancellationException.
    assertThrows<CancellationException> { runBlocking { suspendCancelableCoroutine<Int>(lifetime) { it.resumeWith(Result.success(1)) } } }
    val other = LifetimeSource()
    // On a live lifetime the resumed value comes back normally.
    assertEquals(2, suspendCancelableCoroutine<Int>(other) { it.resumeWith(Result.success(2)) })
  }

  @Test
  fun `a job bound to a lifetime ends with it, and ends it when done`() {
    val first = LifetimeSource()
    val job = first.toJob()
    first.terminate()
    assertTrue(job.isCancelled)
    val second = LifetimeSource()
    // Completing the job in turn terminates the lifetime it is bound to.
    second.toJob().complete()
    assertTrue(second.isTerminated)
  }
}
