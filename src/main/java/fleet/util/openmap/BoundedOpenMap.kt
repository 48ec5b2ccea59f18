package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A key of an open map: its values are [V]s, and it may be used in maps of domain [D].
 */
interface Key<V, D>

/**
 * Read access to an open map of domain [D].
 */
interface OpenMapView<D> {
  operator fun <T> get(key: Key<T, in D>): T?
}

/**
 * An immutable open map of domain [D] whose values are all [V]s.
 */
interface BoundedOpenMap<D, V> : OpenMapView<D> {
  fun asMap(): PersistentMap<Key<*, in D>, V>
  fun mutable(): MutableBoundedOpenMap<D, V>
  fun <T : V> assoc(key: Key<T, in D>, value: T): BoundedOpenMap<D, V>

  @Suppress("UNCHECKED_CAST")
  override fun <T> get(key: Key<T, in D>): T? = asMap()[key] as T?

  companion object {
    private val EMPTY = PersistentBoundedOpenMap<Any?, Any?>(persistentHashMapOf())

    @Suppress("UNCHECKED_CAST")
    fun <D, V> empty(): BoundedOpenMap<D, V> = EMPTY as BoundedOpenMap<D, V>

    fun <D, V> emptyBounded(): BoundedOpenMap<D, V> = empty()
  }
}

data class PersistentBoundedOpenMap<D, V>(private val map: PersistentMap<Key<*, in D>, V>) : BoundedOpenMap<D, V> {
  override fun asMap(): PersistentMap<Key<*, in D>, V> = map
  override fun mutable(): MutableBoundedOpenMap<D, V> = MutableBoundedOpenMap.from(map)
  override fun <T : V> assoc(key: Key<T, in D>, value: T): BoundedOpenMap<D, V> = PersistentBoundedOpenMap(map.put(key, value))
}

/**
 * An open map filled in place; [persistent] takes its current entries.
 */
class MutableBoundedOpenMap<D, V> private constructor(private val builder: PersistentMap.Builder<Key<*, in D>, V>) : BoundedOpenMap<D, V> {
  operator fun <T : V> set(key: Key<T, in D>, value: T) {
    builder[key] = value
  }

  fun persistent(): BoundedOpenMap<D, V> = PersistentBoundedOpenMap(builder.build())

  override fun asMap(): PersistentMap<Key<*, in D>, V> = builder.build()
  override fun mutable(): MutableBoundedOpenMap<D, V> = from(builder.build())
  override fun <T : V> assoc(key: Key<T, in D>, value: T): BoundedOpenMap<D, V> = persistent().assoc(key, value)

  companion object {
    fun <D, V> from(map: PersistentMap<Key<*, in D>, V>): MutableBoundedOpenMap<D, V> = MutableBoundedOpenMap(map.builder())
  }
}

/**
 * [view] seen with the keys in [removed] taken out and the entries of [added] laid over it.
 */
class OpenMapAdapter<D>(
  private val view: OpenMapView<D>,
  private val removed: PersistentSet<Key<*, in D>>,
  private val added: BoundedOpenMap<D, Any>,
) : OpenMapView<D> {
  override fun <T> get(key: Key<T, in D>): T? = if (key in removed) null else added[key] ?: view[key]

  fun <T : Any> assoc(k: Key<T, in D>, v: T): OpenMapView<D> = OpenMapAdapter(view, removed.remove(k), added.assoc(k, v))

  fun <T> dissoc(k: Key<T, in D>): OpenMapView<D> = OpenMapAdapter(view, removed.add(k), added)
}

/**
 * An open map as it travels: each value as JSON under its key's name.
 */
@Serializable
data class SerializableOpenMap<D>(val entries: Map<String, JsonElement>) {
  companion object {
    fun <D> empty(): SerializableOpenMap<D> = SerializableOpenMap(emptyMap())
  }
}
