/*
 * Fails the optional callback of a request message left in a closed channel with a disconnect
 * exception.
 */
package fleet.rpc.client

import fleet.rpc.core.TransportMessage

import kotlin.Pair

internal object RequestsChannelHandler : (Pair<TransportMessage, ((Throwable) -> Unit)?>) -> Unit {
  override fun invoke(element: Pair<TransportMessage, ((Throwable) -> Unit)?>) {
    val callback = element.second
    // A message without a callback is dropped silently.
    if (callback == null) {
      return
    }
    callback(RpcClientDisconnectedException("Request channel closed", null))
  }
}
