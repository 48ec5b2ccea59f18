package andel.text

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The characters of a text from [start] (inclusive) to [end] (exclusive). */
@Serializable
data class TextRange(val start: Long, val end: Long)

object TextRangeSerializer : KSerializer<TextRange> by TextRange.serializer()
