package fleet.net

import java.net.http.HttpResponse.BodySubscriber
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking

/**
 * How much of a response body has arrived; [contentLength] is null when the response did not announce it.
 */
data class HttpRequestProgress(val bytesReceived: Long, val contentLength: Long?)

/**
 * Hands the body on to [downstream] and, after each chunk, sends the bytes received so far to [ch].
 */
class ProgressSubscriber<T>(
  private val contentLength: Long?,
  private val downstream: BodySubscriber<T>,
  private val ch: SendChannel<HttpRequestProgress>,
) : BodySubscriber<T> {
  private var received = 0L

  override fun getBody(): CompletionStage<T> = downstream.body

  override fun onSubscribe(subscription: Flow.Subscription) = downstream.onSubscribe(subscription)

  override fun onNext(item: List<ByteBuffer>) {
    // counted before downstream consumes the buffers
    received += item.sumOf { it.remaining().toLong() }
    downstream.onNext(item)
    ch.trySendBlocking(HttpRequestProgress(received, contentLength))
  }

  override fun onError(throwable: Throwable) = downstream.onError(throwable)

  override fun onComplete() = downstream.onComplete()
}
