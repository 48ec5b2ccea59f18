/*
 * Property delegate whose value is built from globalFleetConnection and rebuilt by the builder
 * each time onConnectionChange reports a new connection within the lifetime.
 */
package fleet.backend.workspace

import fleet.util.lifetimes.Lifetime
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ConnectionChangeAware<T : Any>(
  lifetime: Lifetime,
  builder: (FleetConnection) -> T,

  ) : ReadOnlyProperty<Any, T> {

  /**
   * Volatile so getValue sees a rebuilt value across threads.
   */
  @Volatile
  var delegate: T = builder(globalFleetConnection)

  init {
    onConnectionChange(lifetime) {
      delegate = builder(it)
    }
  }

  override fun getValue(thisRef: Any, property: KProperty<*>): T = delegate
}
