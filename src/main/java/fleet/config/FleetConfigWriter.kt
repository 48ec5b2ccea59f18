package fleet.config

/**
 * Internally, new config entries need to be added in-memory, then we need to get that data as a string
 */
interface FleetConfigWriter {
    val result: String
    fun section(name: String, builder: FleetConfigWriter.() -> Unit)
    /** Set the given key to the given value */
    fun <T : Any> set(key: String, value: T)

    companion object {
        /** Create the default implementation */
        fun instance(): FleetConfigWriter = FleetJsonConfigWriter()

        // toMutableMap copies the entries, so the writer works on its own map rather than the
        // caller's.
        fun writeToJson(map: Map<String, Any?>): String =
          FleetJsonConfigWriter(map.toMutableMap()).result
    }
}
