/*
 * Tests the channel helpers. consumeAllAndSelect repeats a select until a clause returns true.
 * batching forwards source values to a sink as lists: it gathers values while the sink is not
 * ready and closes the sink when the source ends. @Timeout(10) fails a test that hangs instead of
 * letting it block.
 */
package fleet.util.channels

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

@Timeout(10)
class ChannelHelpersTest {
  @Test
  fun `consumeAllAndSelect selects until a clause yields true, also across suspensions`() = runBlocking {
    val input = Channel<Boolean>(Channel.UNLIMITED)
    val seen = mutableListOf<Boolean>()
    // This value is ready before the loop starts, so the first select completes without
    // suspending.
    input.send(false)
    val loop = launch {
      consumeAllAndSelect {
        input.onReceive { value -> seen += value; value }
      }
    }
    yield()
    // The loop has taken the ready value and now waits in a suspended select.
    input.send(false)
    input.send(true)
    // This false follows the true, which stops the loop, so the false stays in the channel for the
    // check below.
    input.send(false)
    loop.join()
    assertEquals(listOf(false, false, true), seen)
    // The loop stopped at the true and did not consume the false after it.
    assertEquals(false, input.receive())
  }

  @Test
  fun `consumeAllAndSelect returns at once when a ready clause yields true`() = runBlocking {
    val input = Channel<Boolean>(Channel.UNLIMITED)
    input.send(true)
    consumeAllAndSelect { input.onReceive { it } }
    // Only the one ready value was taken, and the channel is now empty.
    assertEquals(null, input.tryReceive().getOrNull())
  }

  @Test
  fun `batching gathers what arrives while the sink is busy, then flushes and closes the sink`() = runBlocking {
    val source = Channel<Int>(Channel.UNLIMITED)
    val sink = Channel<List<Int>>()
    // All three values are queued and the source is closed before batching starts, so they arrive
    // as a single list. toList ends because batching closes the sink.
    listOf(1, 2, 3).forEach { source.send(it) }
    source.close()
    launch { source.batching(sink) }
    assertEquals(listOf(listOf(1, 2, 3)), sink.toList())
  }

  @Test
  fun `batching hands a pending list to a waiting sink before taking more`() = runBlocking {
    val source = Channel<Int>()
    val sink = Channel<List<Int>>()
    // Both channels are rendezvous channels, and the sink already has a reader waiting through the
    // async below.
    launch { source.batching(sink) }
    val received = async { sink.toList() }
    source.send(1)
    // yield lets batching hand [1] to the waiting sink before 2 is sent, so 2 arrives as a
    // separate list.
    yield()
    source.send(2)
    source.close()
    assertEquals(listOf(listOf(1), listOf(2)), received.await())
  }
}
