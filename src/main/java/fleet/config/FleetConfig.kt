package fleet.config

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode

/**
 * A config read from JSON (see [parseJsonConfig]): its top-level entries in file order, an object
 * value as a [Entry.SubConfig], any other value (text, number, boolean, array, null) as a plain
 * [Entry.Value].
 */
class FleetConfig(private val node: JsonNode) {
  sealed class Entry {
    abstract val key: String
    abstract val value: Any?

    data class SubConfig(override val key: String, override val value: FleetConfig) : Entry()
    data class Value<T>(override val key: String, override val value: T) : Entry()
  }

  val children: List<Entry> by lazy {
    node.fields().asSequence().map { (key, child) ->
      if (child.isObject) Entry.SubConfig(key, FleetConfig(child))
      else Entry.Value(key, objectMapper.treeToValue(child, Any::class.java))
    }.toList()
  }

  /** The value under [key]: a [FleetConfig] for an object, else the plain value; null when absent. */
  operator fun get(key: String): Any? = children.firstOrNull { it.key == key }?.value

  /** This config bound to an instance of [clazz]; null when it does not fit. */
  fun <T> fitInto(clazz: Class<T>): T? =
    try {
      objectMapper.treeToValue(node, clazz)
    } catch (e: IllegalArgumentException) {
      null
    } catch (e: JsonProcessingException) {
      null
    }
}
