/*
 * Groups values under keys, keeping keys in insertion order and creating each key's collection
 * with the factory on first put. Iteration, entries and elements work on copies taken at call
 * time, while get, keys and values expose the live backing data.
 */
package fleet.util

// The shared factory is untyped, so it is cast to this map's value type.
@Suppress("UNCHECKED_CAST")
class Multimap<K, V>(private val factory: () -> MutableCollection<V> = linkedHashSetFactory as () -> MutableSet<V>) : Iterable<Map.Entry<K, List<V>>> {
  private val map = LinkedHashMap<K, MutableCollection<V>>()

  class Entry<K, V>(override val key: K, override val value: V) :
    Map.Entry<K, V>

  override fun iterator(): Iterator<Map.Entry<K, List<V>>> {
    return entries().iterator()
  }

  fun putAll(key: K, value: Iterable<V>) {
    map.getOrPut(key, factory).addAll(value)
  }

  fun putAll(key: K, value: Array<out V>) {
    map.getOrPut(key, factory).addAll(value)
  }

  fun put(key: K, value: V) {
    map.getOrPut(key, factory).add(value)
  }

  fun remove(key: K): MutableCollection<V>? {
    return map.remove(key)
  }

  fun removeValue(key: K, value: V) {
    // Throws for an absent key, and drops the key once its last value is removed, so containsKey
    // and size stop counting it.
    val collection = map[key] ?: throw IllegalStateException("Can not remove value at key: $key")
    collection.remove(value)
    if (collection.isEmpty()) {
      map.remove(key)
    }
  }

  fun clear() {
    map.clear()
  }

  fun containsKey(key: K): Boolean {
    return map.containsKey(key)
  }

  fun entries(): List<Map.Entry<K, List<V>>> {
    return map.entries.map { Entry(it.key, it.value.toList()) }
  }

  fun get(key: K): Collection<V> {
    // An absent key yields an empty set rather than null.
    return map[key] ?: emptySet()
  }

  fun isEmpty(): Boolean {
    return map.isEmpty()
  }

  fun keys(): Set<K> {
    return map.keys
  }

  /**
   * Counts keys, not stored values.
   */
  fun size(): Int {
    return map.size
  }

  fun values(): Collection<Collection<V>> {
    return map.values
  }

  fun elements(): Collection<Pair<K, V>> {
    // Gives one pair per value, so k holding [a, b] becomes (k, a) and (k, b).
    return entries().flatMap { entry -> entry.value.map { entry.key to it } }
  }
}
