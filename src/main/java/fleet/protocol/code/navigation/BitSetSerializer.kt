/*
 * Serializes a BitSet for kotlinx.serialization as a long array, reusing the built-in long array
 * serializer under a BitSet serial name.
 */
package fleet.protocol.code.navigation

import java.util.BitSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.LongArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object BitSetSerializer : KSerializer<BitSet> {
  private val innerSerializer = LongArraySerializer()

  override val descriptor: SerialDescriptor = SerialDescriptor("BitSet", innerSerializer.descriptor)

  override fun serialize(encoder: Encoder, value: BitSet) {
    // toLongArray packs 64 bits per word, lowest bit first, so bits {0, 65} become [1, 2].
    innerSerializer.serialize(encoder, value.toLongArray())
  }

  override fun deserialize(decoder: Decoder): BitSet = BitSet.valueOf(innerSerializer.deserialize(decoder))
}
