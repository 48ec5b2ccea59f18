/*
 * Stores a Lifetime in a coroutine context so coroutines can retrieve it.
 */
package fleet.util.async

import fleet.util.lifetimes.Lifetime
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LifetimeContextElement(val lifetime: Lifetime) : AbstractCoroutineContextElement(LifetimeContextElement) {
  /**
   * The companion is the lookup key for this element.
   */
  companion object : CoroutineContext.Key<LifetimeContextElement>
}
