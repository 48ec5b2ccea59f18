package fleet.util

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel
import java.net.http.HttpClient
import kotlin.reflect.KClass
import kotlin.reflect.cast

val linkedHashSetFactory: () -> MutableSet<*> = { LinkedHashSet<Any?>() }

/**
 * This throwable or the first of its causes that is a [T].
 */
fun <T : Throwable> Throwable.causeOfType(type: KClass<T>): T? {
  var current: Throwable? = this
  val seen = HashSet<Throwable>()
  while (current != null && seen.add(current)) {
    if (type.isInstance(current)) return type.cast(current)
    current = current.cause
  }
  return null
}

/**
 * Sends [element]; a closed channel only makes it return false.
 */
suspend fun <E> SendChannel<E>.trySendSuspending(element: E): Boolean =
  try {
    send(element)
    true
  }
  catch (e: ClosedSendChannelException) {
    false
  }

/**
 * The one shared HTTP client; it follows redirects.
 */
val httpClient: HttpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }
