/*
 * Covers the coroutine helpers. use starts a handle's launcher, receives the value it passes to
 * onStart, and runs its body while onStart is suspended. conflateReduce merges the values that
 * arrive while the collector is busy. chunked groups a flow's values. catching returns failures as
 * a Result but lets the caller's own cancellation through.
 */
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AsyncTest {
  @Test
  fun `use runs on the started value, then lets the launcher wind down`() = runBlocking {
    val events = mutableListOf<String>()
    coroutineScope {
      val h = handle<String> { onStart ->
        events += "start"
        // onStart returns only after use's body has finished, which is why "stopped" comes after
        // "use value".
        onStart("value")
        events += "stopped"
      }
      // The body's result is "value".length, which is 5, and use returns it.
      assertEquals(5, use(h) { v -> events += "use $v"; v.length })
      // By the time use returns, the launcher has already completed.
      assertTrue(h.job.isCompleted)
    }
    assertEquals(listOf("start", "use value", "stopped"), events)
  }

  @Test
  fun `use fails when the launcher ends before it starts`() = runBlocking {
    assertThrows<IllegalStateException> {
      runBlocking {
        // The launcher ends without ever calling onStart, so use has no value and throws
        // IllegalStateException.
        val h = handle<Int> { }
        use(h) { it }
      }
    }
    // JUnit runs only test methods that return void, so runBlocking must end with Unit rather than
    // with the exception that assertThrows returns.
    Unit
  }

  @Test
  fun `conflateReduce folds what arrives while the collector is busy`() = runBlocking {
    val input = Channel<List<Int>>(Channel.UNLIMITED)
    val firstTaken = CompletableDeferred<Unit>()
    val release = CompletableDeferred<Unit>()
    val collected = mutableListOf<List<Int>>()
    val job = launch {
      input.consumeAsFlow().conflateReduce { a, b -> a + b }.collect {
        collected += it
        firstTaken.complete(Unit)
        release.await()
      }
    }
    // The collector takes [1] and then blocks on release, so [2] and [3] arrive while it is busy
    // and are folded with a + b into [2, 3].
    input.send(listOf(1))
    firstTaken.await()
    input.send(listOf(2))
    input.send(listOf(3))
    input.close()
    release.complete(Unit)
    job.join()
    assertEquals(listOf(listOf(1), listOf(2, 3)), collected)
  }

  @Test
  fun `chunked groups the values of each interval and ends with the rest`() = runBlocking {
    val chunks = flow {
      emit(1)
      emit(2)
      // The pause splits the values: 1 and 2 come in one chunk, and 3 comes as the rest when the
      // flow completes.
      delay(300)
      emit(3)
    }.chunked { it }.toList()
    assertEquals(listOf(listOf(1, 2), listOf(3)), chunks)
  }

  @Test
  fun `catching returns failures but not the caller's own cancellation`() = runBlocking {
    assertEquals("boom", catching { error("boom") }.exceptionOrNull()?.message)
    var rethrown = false
    launch {
      try {
        // The job is cancelled before catching runs, so yield throws CancellationException.
        // catching must rethrow it instead of returning it as a failure.
        currentCoroutineContext().job.cancel()
        catching { yield() }
      }
      catch (e: CancellationException) {
        rethrown = true
      }
    }.join()
    assertTrue(rethrown)
  }
}
