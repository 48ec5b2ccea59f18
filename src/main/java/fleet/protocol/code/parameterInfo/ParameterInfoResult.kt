package fleet.protocol.code.parameterInfo

import andel.text.TextRange
import kotlinx.serialization.Serializable

/** One signature at a call: its text, the part of it for the current argument, and whether it applies. */
@Serializable
data class ParameterInfoResult(
  val text: String,
  val highlightRange: TextRange,
  val isEnabled: Boolean,
  val isHighlighted: Boolean,
)
