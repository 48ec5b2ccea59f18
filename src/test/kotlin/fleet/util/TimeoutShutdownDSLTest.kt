/*
 * Tests the shutdown DSL. shutdownWithTimeout runs the steps of its block in order, each with an
 * optional name and timeout, while the steps inside inParallel run at once. A step that fails or
 * outlasts its timeout is passed over, and the whole sequence throws TimeoutShutdownException at
 * its own deadline. A TimedShutdown step runs its sequence in its own context under a nested debug
 * name.
 */
package fleet.util

import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TimeoutShutdownDSLTest {
  /**
   * The list is synchronized because parallel steps may append to it concurrently.
   */
  private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

  /**
   * Builds a TimedShutdown from a context and a sequence, and its debugName "nested" shows up in
   * the debug path.
   */
  private fun timedShutdown(context: CoroutineContext, sequence: TimeoutShutdownDSL.() -> Unit) = object : TimedShutdown {
    override val debugName = "nested"
    override val shutdownSequence = sequence
    override val shutdownContext = context
  }

  @Test
  fun `steps run one after another, the steps of an inParallel block at once`() = runBlocking {
    val first = CompletableDeferred<Unit>()
    val second = CompletableDeferred<Unit>()
    shutdownWithTimeout("app", 5_000) {
      shutdown("first") {
        delay(50)
        events += "first"
      }
      inParallel {
        // each part waits for the other, so they only finish when they run together
        shutdown { first.complete(Unit); second.await(); events += "parallel" }
        shutdown { second.complete(Unit); first.await(); events += "parallel" }
      }
      // This step has a timeout of 100 ms and no name, and it starts only after both parallel
      // steps have finished.
      shutdown(100L) { events += "last" }
    }
    assertEquals(listOf("first", "parallel", "parallel", "last"), events)
  }

  @Test
  fun `a step that outlasts its timeout or fails does not stop the next one`() = runBlocking {
    shutdownWithTimeout("app", 5_000) {
      // This step hangs until its 50 ms timeout cancels it, and the next step's error is
      // swallowed, so only "after" is recorded.
      shutdown("hangs", timeoutMs = 50) { awaitCancellation() }
      shutdown { error("boom") }
      shutdown { events += "after" }
    }
    assertEquals(listOf("after"), events)
  }

  @Test
  fun `the whole sequence is cut at its timeout`() = runBlocking {
    val start = System.currentTimeMillis()
    assertThrows<TimeoutShutdownException> {
      runBlocking {
        // Three 100 ms steps need about 300 ms, but the deadline is 150 ms. The first step ends at
        // about 100 ms and the second is cut off, so exactly one "step" is recorded.
        shutdownWithTimeout("app", 150) {
          repeat(3) { shutdown { delay(100); events += "step" } }
        }
      }
    }
    // The one-second bound shows that the sequence was cut off rather than run to its end.
    assertEquals(listOf("step"), events)
    assertTrue(System.currentTimeMillis() - start < 1_000)
  }

  @Test
  fun `shutdownScope cancels the scope and waits for its children`() = runBlocking {
    val scope = CoroutineScope(Job())
    scope.launch(start = CoroutineStart.UNDISPATCHED) { // in its try before the scope is shut down
      try {
        awaitCancellation()
      } finally {
        // NonCancellable lets the cleanup delay run despite the cancellation. "cleaned" appearing
        // before "next" proves that shutdownScope waited for the child's finally block.
        withContext(NonCancellable) { delay(50); events += "cleaned" }
      }
    }
    shutdownWithTimeout("app", 5_000) {
      shutdownScope(scope)
      shutdown { events += "next" }
    }
    assertEquals(listOf("cleaned", "next"), events)
  }

  @Test
  fun `a TimedShutdown step runs its sequence in its own context under the step's name`() = runBlocking {
    val nested = timedShutdown(CoroutineName("nested context")) {
      shutdown {
        // "nested context" comes from the TimedShutdown's own context. "app/0/nested/0" is built
        // from the app sequence, its step 0, the nested debugName, and step 0 inside that.
        events += currentCoroutineContext()[CoroutineName]!!.name
        events += currentCoroutineContext()[DebugIndentElement]!!.name
      }
    }
    shutdownWithTimeout("app", 5_000) { shutdown(nested) }
    assertEquals(listOf("nested context", "app/0/nested/0"), events)
  }

  @Test
  fun `the shutdown runnable passes the failure of a sequence through`() = runBlocking {
    val failure = IllegalStateException("bad sequence")
    val thrown = try {
      // The sequence throws while it is being built. assertSame requires the very same exception
      // instance to come out, not a wrapper.
      shutdownRunnable(TimeoutShutdownDSL.Step.Shutdown(timedShutdown(CoroutineName("c")) { throw failure }), 100)
      null
    } catch (e: IllegalStateException) {
      e
    }
    assertSame(failure, thrown)
  }
}
