/*
 * Holds one RPC call request together with its destination route and the suspended caller's
 * continuation, plus the expected return type, prefetch strategy and stream descriptors attached
 * to that call.
 */
package fleet.rpc.client

import fleet.rpc.core.PrefetchStrategy
import fleet.rpc.core.RpcMessage
import fleet.rpc.core.StreamDescriptor
import fleet.util.UID
import kotlin.reflect.KType
import kotlinx.coroutines.CancellableContinuation

data class OutgoingRequest(
  val route: UID,
  val call: RpcMessage.CallRequest,
  val continuation: CancellableContinuation<Any?>,
  val returnType: KType,
  val prefetchStrategy: PrefetchStrategy,
  val streamParameters: List<StreamDescriptor<*>>,
) {
  private fun passThrough(e: RpcClientException) : RpcClientException = e
}
