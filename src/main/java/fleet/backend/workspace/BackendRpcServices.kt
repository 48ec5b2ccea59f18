/*
 * Shared registry of RPC service implementations keyed by their API class's qualified name.
 * addServices registers a batch whose removal is tied to a lifetime, and resolve looks a path up
 * and builds the implementation on first use. Every map access is synchronized on the map.
 */
package fleet.backend.workspace

import fleet.rpc.FleetApi
import fleet.rpc.server.RpcServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.util.lifetimes.Lifetime
import java.util.HashMap
import java.util.HashSet
import kotlin.reflect.KClass

object BackendRpcServices : RpcServiceLocator {
  internal val services = HashMap<String, Pair<KClass<out FleetApi>, Lazy<FleetApi>>>()

  fun serviceNames(): Set<String> {
    return synchronized(services) { HashSet(services.keys) }
  }

  fun <T : FleetApi> addServices(serviceLifetime: Lifetime, extensions: Map<KClass<out T>, () -> T>) {
    val serviceNames = extensions.keys.map { it.qualifiedName!! }
    // Unregister the services again when the lifetime ends
    serviceLifetime.add {
      synchronized(services) {
        for (name in serviceNames) {
          services.remove(name)
        }
      }
    }
    return synchronized(services) {
      for ((api, supplier) in extensions) {
        val qualifiedName = api.qualifiedName!!
        // A later registration under the same name replaces the earlier one, and each supplier
        // runs at most once.
        services.put(qualifiedName, Pair(api, lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
          supplier()
        }))
      }
    }
  }

  /**
   * Unknown paths yield null.
   */
  override fun resolve(servicePath: String): ServiceImplementation? {
    return synchronized(services) {
      services.get(servicePath)?.let { implementation ->
        ServiceImplementation(implementation.first, implementation.second.value)
      }
    }
  }
}
