/*
 * A string id whose custom serializer writes it as a bare JSON string rather than an object with
 * an `id` field. Random ids are version 4 UUID strings from `UUID.randomUUID`.
 */
package fleet.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.UUID

/**
 * A unique id: routes, requests, streams, documents. It travels as its string.
 */
@Serializable(with = UIDSerializer::class)
data class UID(val id: String) {
  /**
   * Returns the raw id, so string templates and log lines show the id with no wrapper text.
   */
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
    fun fromString(id: String): UID = UID(id)
  }
}

object UIDSerializer : KSerializer<UID> {
  /**
   * Declares a primitive string, so formats expect a plain string where a UID appears.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
  override fun deserialize(decoder: Decoder): UID = UID(decoder.decodeString())
}
