package fleet.rpc.client

import fleet.rpc.FleetApi
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.reflect.KClass
import kotlin.reflect.KFunction

/**
 * One call through a proxy: builds the [Call] of [fn] with [args] (the continuation last) and sends it through the
 * service's client. A disposed remote object's proxy leaves the service's cache.
 */
internal class SuspendProxyCall(
  private val service: ProxyApiService,
  private val handler: ProxyApiService.Handler,
  private val fn: KFunction<*>,
  private val args: Array<out Any?>,
) {
  @Suppress("UNCHECKED_CAST")
  fun invoke(continuation: Continuation<*>): Any? {
    val call = Call(handler.route, handler.path, RpcSignature(fn.name, fn.parameters, fn.returnType), args.dropLast(1))
    val body: suspend () -> Any? = {
      val result = service.getRpcClient().call(call) { klass, path -> service.proxy(klass as KClass<FleetApi>, path, handler.route) }
      if (fn.name == "clientDispose") service.drop(handler.path, handler.route)
      result
    }
    return body.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)
  }
}
