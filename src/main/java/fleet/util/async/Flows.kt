package fleet.util.async

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Values that arrive while the collector is busy are folded with [reduce] into the one it gets next.
 */
fun <T> Flow<T>.conflateReduce(reduce: (T, T) -> T): Flow<T> = channelFlow {
  val lock = Any()
  var pending: Any? = None
  val signal = Channel<Unit>(Channel.CONFLATED)
  launch {
    collect { value ->
      synchronized(lock) {
        @Suppress("UNCHECKED_CAST")
        pending = if (pending === None) value else reduce(pending as T, value)
      }
      signal.send(Unit)
    }
    signal.close()
  }
  for (ignored in signal) {
    val next = synchronized(lock) { pending.also { pending = None } }
    @Suppress("UNCHECKED_CAST")
    if (next !== None) send(next as T)
  }
}.buffer(Channel.RENDEZVOUS)

private object None

/**
 * Runs [body]; a failure is returned as [Result], unless the caller itself was cancelled.
 */
suspend inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: Throwable) {
    currentCoroutineContext().ensureActive()
    Result.failure(e)
  }

/**
 * The caller's coroutine name with [name] appended.
 */
suspend fun coroutineNameAppended(name: String): CoroutineContext =
  CoroutineName(currentCoroutineContext()[CoroutineName]?.let { "${it.name} > $name" } ?: name)
