package fleet.config

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import java.io.StringWriter

// Child entries whose values can be taken as T; sub-configs are fitted into T, other values are cast.
inline fun <reified T> FleetConfig.children(): List<FleetConfig.Entry.Value<T>> =
  children.mapNotNull { entry ->
    when (entry) {
      is FleetConfig.Entry.SubConfig -> entry.value.cast<T>()?.let { FleetConfig.Entry.Value(entry.key, it) }
      else -> cast(entry.value, T::class.java)?.let { FleetConfig.Entry.Value(entry.key, it) }
    }
  }

/**
 * A missing key or a value of another type yields null.
 */
inline fun <reified T> FleetConfig.byKey(key: String): T? =
  cast(get(key), T::class.java)

inline fun <reified T> FleetConfig.visit(noinline visitor: (List<String>, T?) -> Unit) =
  visit(emptyList(), T::class.java, visitor)

// Walks all entries recursively, passing each leaf's key path and its value taken as T.
fun <T> FleetConfig.visit(
  prefix: List<String> = emptyList(),
  clazz: Class<T>,
  visitor: (List<String>, T?) -> Unit
) {
  children.forEach { entry ->
    val key = entry.key
    val value = entry.value
    when (entry) {
      is FleetConfig.Entry.SubConfig ->
        entry.value.visit(prefix + key, clazz, visitor)
      else -> {
        val path = prefix + key
        // A leaf that is itself a config is fitted into clazz, unless clazz is FleetConfig, where
        // cast passes it through unchanged.
        if (value is FleetConfig && clazz != FleetConfig::class.java) visitor(path, value.fitInto(clazz))
        else visitor(path, cast(value, clazz))
      }
    }
  }
}

// Returns this config itself when T is FleetConfig, otherwise fits it into T.
inline fun <reified T> FleetConfig.cast(): T =
  (if (T::class.java == FleetConfig::class.java) this else fitInto(T::class.java)) as T

/**
 * For example, "fleet" gives "fleet.json".
 */
fun configFileName(baseName: String) = "$baseName.json"

fun writeObjectToJson(pojo: Any): String =
  StringWriter().apply {
    JsonFactory().createGenerator(this).apply {
      // Only objects get this indenter, so nested object lines always end in "\n" whatever the
      // platform separator.
      setPrettyPrinter(
        DefaultPrettyPrinter().withObjectIndenter(
          DefaultIndenter().withLinefeed("\n")
        )
      )
      // writeObject needs a codec; NON_NULL drops null properties from the output.
      codec = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }.writeObject(pojo)
  }.toString()

// Casts v to clazz, or returns null when it is not an instance of it.
fun <T> cast(v: Any?, clazz: Class<T>): T? =
  try {
    clazz.cast(v)
  } catch (e: ClassCastException) {
    // A wrong type and an absent value both give null, so callers cannot tell them apart.
    null
  }
