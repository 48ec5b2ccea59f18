/*
 * Reads config text in two ways: Jackson parses raw file text into a tree through one shared
 * mapper, while kotlinx.serialization turns JsonElement values into typed objects. Both decoders
 * copy the caller's Json settings, switch on lenient parsing and return null on any failure
 * instead of throwing. parseJsonConfig also returns null, but only for Jackson processing errors.
 */
package fleet.config

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.reflect.KType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.serializer

/** Jackson ObjectMapper that has comments AND trailing comma support enabled */
val objectMapper: ObjectMapper by lazy {
    // Built on first access and then shared, and the factory accepts a trailing comma before a
    // closing bracket or brace.
    ObjectMapper(JsonFactory.builder().enable(JsonReadFeature.ALLOW_TRAILING_COMMA).build()).apply {
        enable(JsonParser.Feature.ALLOW_COMMENTS)
    }
}

inline fun <reified T> JsonElement.decodeOrNull(json: Json = Json.Default): T? {
    return try {
        // Builds a new Json from the caller's settings, so the passed instance is left unchanged.
        Json(json) {
            isLenient = true
        }.decodeFromJsonElement<T>(this)
    } catch (ex: Throwable) {
        null
    }
}

internal fun JsonElement.decodeOrNull(type: KType, json: Json = Json.Default): Any? {
    val json = Json(json) {
        isLenient = true
    }
    return try {
        // The serializer lookup sits inside the try, so a type with no serializer also yields
        // null.
        json.decodeFromJsonElement(json.serializersModule.serializer(type), this)
    } catch (ex: Throwable) {
        null
    }
}

/** Parse the JSON from the config file. Returns null if the text cannot be processed as JSON */
internal fun parseJsonConfig(text: String): JsonNode? =
  try {
      objectMapper.readTree(text)
  } catch (ex: JsonProcessingException) {
      // Exceptions other than JsonProcessingException are not caught here and reach the caller.
      null
  }
