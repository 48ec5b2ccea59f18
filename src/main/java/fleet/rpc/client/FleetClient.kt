package fleet.rpc.client

import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import fleet.util.UID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass

/** The route of a client connection. */
data class ClientId(val uid: UID)

/**
 * The client side of a connection to the workspace server: keeps a connection open through [transportFactory],
 * reconnecting after [reconnectDelayMs] when it drops, and calls remote APIs through [api]'s proxies.
 * A call made while disconnected waits for the next connection, unless it runs in [withoutAwaitingForReconnect].
 */
class FleetClient(
  scope: CoroutineScope,
  val clientId: ClientId,
  private val transportFactory: FleetTransportFactory,
  private val serialization: () -> Serialization,
  private val interceptor: RpcInterceptor = RpcInterceptor,
  private val reconnectDelayMs: Long = 1000,
) : IRpcClient {
  private val current = MutableStateFlow<RpcClient?>(null)
  val api: ApiService = ProxyApiService(this)

  val job: Job = scope.launch {
    while (isActive) {
      try {
        transportFactory.connect { transport ->
          rpcClient(transport, serialization, clientId.uid, interceptor) { client ->
            current.value = client
            awaitCancellation()
          }
        }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        RpcClient.logger.info { "Connection of $clientId ended: $e" }
      }
      finally {
        current.value = null
      }
      delay(reconnectDelayMs)
    }
  }

  override suspend fun call(call: Call, remoteObjects: (KClass<*>, String) -> Any): Any? {
    val client = if (coroutineContext[WithoutAwaitingForReconnect] != null) {
      current.value ?: throw RpcClientDisconnectedException("Not connected: ${call.display()}", null)
    }
    else current.filterNotNull().first()
    return client.call(call, remoteObjects)
  }
}

private class WithoutAwaitingForReconnect : AbstractCoroutineContextElement(WithoutAwaitingForReconnect) {
  companion object : CoroutineContext.Key<WithoutAwaitingForReconnect>
}

/** Calls made in [body] fail at once while the client is disconnected instead of waiting for the reconnect. */
suspend fun <T> withoutAwaitingForReconnect(body: suspend CoroutineScope.() -> T): T = withContext(WithoutAwaitingForReconnect(), body)

/** Runs [body], and runs it again from the start each time a disconnect breaks it. */
suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope(body)
    }
    catch (e: RpcClientDisconnectedException) {
      RpcClient.logger.debug { "Disconnected, running again: $e" }
      delay(100)
    }
  }
}
