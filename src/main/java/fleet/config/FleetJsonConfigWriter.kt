package fleet.config

/** Collects entries in [map], a section as a nested map, and writes them as indented JSON. */
class FleetJsonConfigWriter(private val map: MutableMap<String, Any?> = linkedMapOf()) : FleetConfigWriter {
  override val result: String
    get() = writeObjectToJson(map)

  override fun section(name: String, builder: FleetConfigWriter.() -> Unit) {
    @Suppress("UNCHECKED_CAST")
    val sectionMap = map[name] as? MutableMap<String, Any?> ?: linkedMapOf<String, Any?>().also { map[name] = it }
    FleetJsonConfigWriter(sectionMap).builder()
  }

  override fun <T : Any> set(key: String, value: T) {
    map[key] = value
  }
}
