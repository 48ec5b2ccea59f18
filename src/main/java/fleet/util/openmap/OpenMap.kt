/*
 * Builds, updates and merges bounded open maps, and layers edits over read-only views. Builders
 * edit a mutable map whose persistent() form is returned, while view edits wrap the view in an
 * OpenMapAdapter holding removed keys and an overlay map.
 */
package fleet.util.openmap

import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentSetOf

// Reads a value stored under [specificThis] as a value of this key; both keys must be the same key.
@Suppress("UNCHECKED_CAST")
fun <U, V : Any, D> Key<V, in D>.adapt(specificThis: Key<U, in D>, u: U): V {
  // Differing keys throw IllegalArgumentException before the unchecked cast runs.
  require(this == specificThis)
  return u as V
}

// The builder fills a fresh mutable map, which is then handed out as the resulting map.
@Suppress("UNCHECKED_CAST")
inline fun <Domain> OpenMap(builder: MutableBoundedOpenMap<Domain, Any>.() -> Unit = {}): BoundedOpenMap<Domain, Any> {
  val map: MutableBoundedOpenMap<Domain, Any> = MutableBoundedOpenMap.from(persistentHashMapOf())
  map.builder()
  return map.persistent()
}

inline fun <Domain> BoundedOpenMap<Domain, Any>.update(builder: MutableBoundedOpenMap<Domain, Any>.() -> Unit): BoundedOpenMap<Domain, Any> {
  // Edits go to the map from mutable(), whose persistent() form is returned.
  val map = mutable()
  map.builder()
  return map.persistent()
}

operator fun <D : Any, V> BoundedOpenMap<D, V>.plus(other: BoundedOpenMap<D, V>) =
  merge(other)

fun <T : Any, Domain : Any> Key<T, in Domain>.assoc(value: T): BoundedOpenMap<Domain, Any> =
  BoundedOpenMap.empty<Domain, Any>().assoc(this, value)

fun <D : Any, V> BoundedOpenMap<D, V>.merge(other: BoundedOpenMap<D, V>): BoundedOpenMap<D, V> =
  if (other == BoundedOpenMap.emptyBounded<D, V>()) {
    this
  }
  else {
    val ret = asMap().builder()
    other.asMap().forEach { (k, v) ->
      ret[k] = v
    }
    PersistentBoundedOpenMap(ret.build())
  }

@Suppress("UNCHECKED_CAST")
fun <T : Any, Domain : Any> OpenMapView<Domain>.assoc(k: Key<T, in Domain>, v: T): OpenMapView<Domain> =
  when {
    // Plain views get a wrapper with no removed keys and a one-entry overlay.
    this !is OpenMapAdapter<*> -> OpenMapAdapter(this, persistentSetOf(), BoundedOpenMap.empty<Domain, Any>().assoc(k, v))
    else -> (this as OpenMapAdapter<Domain>).assoc(k, v)
  }

@Suppress("UNCHECKED_CAST")
fun <T, Domain : Any> OpenMapView<Domain>.dissoc(k: Key<T, in Domain>): OpenMapView<Domain> =
  when {
    // Here the key goes into the removed set and the overlay stays empty.
    this !is OpenMapAdapter<*> -> OpenMapAdapter(this, persistentSetOf(k), BoundedOpenMap.empty<Domain, Any>())
    else -> (this as OpenMapAdapter<Domain>).dissoc(k)
  }
