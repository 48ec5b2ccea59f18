package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach

/**
 * One channel handed out as its two ends.
 */
fun <T> channels(capacity: Int = Channel.RENDEZVOUS): Pair<SendChannel<T>, ReceiveChannel<T>> {
  val channel = Channel<T>(capacity)
  return channel to channel
}

/**
 * Runs [body] on each element until [channel] closes, then cancels it.
 */
suspend inline fun <T> consumeEach(channel: ReceiveChannel<T>, body: (T) -> Unit) = channel.consumeEach(body)
