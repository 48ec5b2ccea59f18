/*
 * Describes a runtime as a serializable record and decodes one from a JSON tree with the default
 * Json configuration.
 */
package fleet.api

import fleet.util.openmap.SerializableOpenMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * In JSON the address is keyed "directory"; a missing properties key decodes to the shared empty
 * map.
 */
@Serializable
data class RuntimeDescription(
  val kind: RuntimeKind,
  @SerialName("directory")
  val runtimeAddress: FileAddress,
  val name: String,
  val properties: SerializableOpenMap<RuntimePropertiesDomain> = emptyProperties,
) {
  interface RuntimePropertiesDomain

  companion object {
    val emptyProperties: SerializableOpenMap<RuntimePropertiesDomain> = SerializableOpenMap.empty()
  }
}

fun JsonElement.toRuntimeDescriptor(): RuntimeDescription? {
  // Decoding throws a SerializationException when the element does not match this shape.
  return Json.decodeFromJsonElement(RuntimeDescription.serializer(), this)
}
