/*
 * Serializable record pairing a text range with a presentation string for an expression's type;
 * TextRangeSerializer encodes the range.
 */
package fleet.protocol.code.elementInfo

import andel.text.TextRange
import andel.text.TextRangeSerializer
import kotlinx.serialization.Serializable

@Serializable
data class ExpressionTypeInfo(@Serializable(with = TextRangeSerializer::class) val range: TextRange, val typePresentation: String)
