/*
 * Runs an RPC client only for as long as a caller's block runs: the client's work loop runs on a
 * dedicated single thread while the body uses the client, and the loop is cancelled once the body
 * finishes. A small helper also wraps a nullable result in java.util.Optional.
 */
package fleet.rpc.client

import fleet.rpc.core.Serialization
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.util.UID
import fleet.util.async.coroutineNameAppended
import java.util.Optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.newSingleThreadContext

public suspend fun rpcClient(transport: Transport<TransportMessage>,
                             serialization: () -> Serialization,
                             origin: UID,
                             requestInterceptor: RpcInterceptor = RpcInterceptor,
                             body: suspend CoroutineScope.(RpcClient) -> Unit): Unit =
  newSingleThreadContext("rpc-client-$origin").use { rpcTransportContext ->
    coroutineScope {
      val client = RpcClient(this + coroutineNameAppended("RpcClient"),
                             transport, serialization, origin, requestInterceptor)
      // the client's work loop runs on its own thread until the body is done
      val rpcJob = launch(rpcTransportContext, CoroutineStart.ATOMIC) {
        // Because the launch uses ATOMIC, work() is entered even if cancellation arrives before
        // the coroutine is dispatched.
        client.work()
      }
      // The nested scope waits for every coroutine the body launches before the work loop is
      // cancelled.
      coroutineScope {
        body(client)
      }
      // The join ensures the loop has stopped before use() closes its thread.
      rpcJob.cancelAndJoin()
    }
  }

/**
 * Returns an empty Optional when body yields null.
 */
public fun <T : Any> optional(body: () -> T?): Optional<T> {
  return Optional.ofNullable(body())
}
