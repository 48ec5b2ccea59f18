/*
 * Wraps bytes for RPC messages; BlobSerializer turns them into one Base64 string with the basic
 * encoder and back, so a blob crosses JSON as a plain string field.
 */
package fleet.rpc.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Base64

/**
 * A chunk of bytes; it travels as Base64 text.
 */
@Serializable(with = BlobSerializer::class)
class Blob(val bytes: ByteArray) {
  /**
   * Compares contents, since an array's own equals compares identity; two blobs with the same
   * bytes are equal.
   */
  override fun equals(other: Any?): Boolean = other is Blob && bytes.contentEquals(other.bytes)
  /**
   * Hashes contents so it stays consistent with equals.
   */
  override fun hashCode(): Int = bytes.contentHashCode()
  /**
   * Prints only the size; a blob of 3 bytes shows as "Blob(3 bytes)".
   */
  override fun toString(): String = "Blob(${bytes.size} bytes)"
}

object BlobSerializer : KSerializer<Blob> {
  /**
   * A primitive string descriptor, so formats encode a blob as a string rather than an object.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fleet.rpc.core.Blob", PrimitiveKind.STRING)
  /**
   * Each 3 bytes become 4 characters, with padding at the end: 3 bytes give 4 characters, 4 bytes
   * give 8.
   */
  override fun serialize(encoder: Encoder, value: Blob) = encoder.encodeString(Base64.getEncoder().encodeToString(value.bytes))
  /**
   * Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
   */
  override fun deserialize(decoder: Decoder): Blob = Blob(Base64.getDecoder().decode(decoder.decodeString()))
}
