package fleet.util.channels

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.selects.whileSelect
import kotlin.jvm.internal.Ref

/**
 * Hands what this channel delivers on to [sink] in lists: values pile up while the sink is busy
 * and go out together once it takes the next list. When this channel closes, the list left goes
 * out and the sink is closed.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> ReceiveChannel<T>.batching(sink: SendChannel<List<T>>) {
  val anySink = sink as SendChannel<Any?>
  val acc = Ref.ObjectRef<ArrayList<Any?>>()
  acc.element = ArrayList()
  val onEvent = BatchingLambda(anySink, acc)
  whileSelect {
    onReceiveCatching { evt -> onEvent(evt) }
    if (acc.element.isNotEmpty()) {
      anySink.onSend(acc.element) {
        acc.element = ArrayList()
        true
      }
    }
  }
}
