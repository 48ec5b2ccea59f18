/*
 * Connects an in-process RPC client to this RequestDispatcher over two cross-wired buffered
 * channel pairs instead of a network transport. The dispatcher serves one end as a client endpoint
 * in a launched coroutine, and the caller's body receives a promising wrapper over a client built
 * on the other end, with both sides sharing one random origin.
 */
package fleet.rpc.server

import fleet.rpc.client.IRpcClient
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.client.promisingRpcClient
import fleet.rpc.client.rpcClient
import fleet.rpc.core.Serialization
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.util.UID
import fleet.util.async.handle
import fleet.util.async.use
import fleet.util.channels.channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

public suspend fun RequestDispatcher.withDirectRpcClient(
  serialization: () -> Serialization,
  interceptor: RpcInterceptor,
  body: suspend CoroutineScope.(IRpcClient) -> Unit,
) {
  coroutineScope {
    // Cross-wired: what the dispatcher sends the client receives, and the other way round.
    val (dispatcherSend, clientReceive) = channels<TransportMessage>(Channel.BUFFERED)
    val (clientSend, dispatcherReceive) = channels<TransportMessage>(Channel.BUFFERED)

    // The same origin is passed to both handleConnection and rpcClient.
    val origin = UID.random()
    val rpcClientHandle = handle { continuation ->
      launch {
        handleConnection(origin, EndpointKind.Client, "directRpcClient", dispatcherSend, dispatcherReceive)
      }
      // The client reaches use only through continuation inside rpcClient's callback, so body
      // cannot start before rpcClient supplies it.
      rpcClient(Transport(clientSend, clientReceive), serialization = serialization, origin = origin, requestInterceptor = interceptor) {
        continuation(it)
      }
    }

    use(rpcClientHandle) {
      body(promisingRpcClient(it))
    }
  }
}
