/*
 * Builds and caches JDK dynamic proxies that turn calls on FleetApi interfaces into suspend remote
 * calls through the RPC client. proxy computes the cache entry for a path and route; buildProxy
 * keeps an existing entry only when it was built for the same interface class, and otherwise
 * creates a new proxy whose Handler holds the Java-to-Kotlin method map. Handler answers hashCode,
 * equals, toString and getPath locally and hands every other call to SuspendProxyCall. drop
 * removes an entry, so the next proxy call for that path and route builds a fresh proxy.
 */
package fleet.rpc.client

import fleet.rpc.FleetApi
import fleet.util.UID
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.functions
import kotlin.reflect.jvm.javaMethod

/**
 * ApiService that uses RPC client to call remote services.
 * Caches proxies by path and route.
 */
class ProxyApiService(private val rpcClient: IRpcClient) : ApiService {

  fun getRpcClient() : IRpcClient = rpcClient

  private val proxyCache = ConcurrentHashMap<ProxyCacheKey, ProxyCacheValue>()

  fun <T : FleetApi> proxy(klass: KClass<T>, path: String, route: UID): T {
    // compute runs atomically for the key, so concurrent callers share one proxy; asking for the
    // same path and route with another class replaces the entry. The non-null assertion holds
    // because buildProxy never returns null.
    @Suppress("UNCHECKED_CAST")
    return proxyCache.compute(ProxyCacheKey(path, route)) { interfaceKey, cachedProxy ->
      buildProxy(klass, this, path, route, interfaceKey, cachedProxy)
    }!!.proxy as T
  }

  fun drop(path: String, route: UID) {
    proxyCache.remove(ProxyCacheKey(path, route))
  }

  // The qualified class name is used as the path
  override fun <T : FleetApi> proxy(klass: KClass<T>, route: UID): T = proxy(klass, klass.qualifiedName!!, route)

  private fun buildProxy(
    kc: KClass<out FleetApi>,
    service: ProxyApiService,
    s: String,
    uid: UID,
    @Suppress("UNUSED_PARAMETER")
    key: ProxyCacheKey,
    cachedValue: ProxyCacheValue?,
  ): ProxyCacheValue {
    // A cached proxy is reused only if it was built for the same interface
    if (cachedValue != null && cachedValue.interfaceClass == kc) return cachedValue
    // Functions without a Java method are left out of the map, so calls reaching them fail at the
    // method lookup in invoke.
    val methodMap = kc.functions.mapNotNull {
      val method = it.javaMethod
      if (method == null) null
      else method to it
    }.toMap()
    val proxy = Proxy.newProxyInstance(
      kc.java.classLoader,
      arrayOf(kc.java),
      service.Handler(methodMap, kc, s, uid)
    )
    return ProxyCacheValue(proxy as FleetApi, kc)
  }

  companion object {
    private fun passThrough(e: RpcClientException) : RpcClientException {
      return e
    }
  }

  internal inner class Handler(
    val methods: Map<Method, KFunction<*>>,
    val klass: KClass<*>,
    val path: String,
    val route: UID
  ) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
      // Object methods and getPath are answered locally, without a remote call
      if (method.name == "hashCode" && args == null) return System.identityHashCode(proxy)
      // Equality is identity of the proxy object, so two proxies for the same path and route are
      // not equal.
      if (method.name == "equals" && args?.size == 1) return proxy === args.first()
      if (method.name == "toString" && args == null) return "RemoteApiService proxy: ${klass.java.name}@${
        System.identityHashCode(proxy)
      }"
      if (method.name == "getPath" && args == null) return path

      // A suspend function's Java method takes a Continuation as its last argument, so a
      // non-suspend method, or a call without arguments, is rejected here.
      val continuation =
        args?.lastOrNull() as? Continuation<*> ?: throw IllegalArgumentException("'suspend' " +
                                                                                 "function expected: ${klass.java.simpleName}.${method.name}")
      return SuspendProxyCall(this@ProxyApiService, this, methods[method]
                                                         ?: throw IllegalArgumentException("Method " +
                                                                                           " ${klass.java.simpleName}.${method.name} not found"), args).invoke(
        continuation)
    }
  }

  /**
   * Being a data class, equal path and route values map to the same cache entry.
   */
  data class ProxyCacheKey(val path: String, val route: UID)

  data class ProxyCacheValue(
    val proxy: FleetApi,
    val interfaceClass: KClass<out FleetApi>,
  )
}
