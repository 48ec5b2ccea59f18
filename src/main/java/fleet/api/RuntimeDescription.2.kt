package fleet.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Decoding failures throw a SerializationException; they are not returned as null.
 */
fun JsonElement.toRuntimeDescriptor(): RuntimeDescription? {
  return Json.decodeFromJsonElement(RuntimeDescription.serializer(), this)
}
