package fleet.protocol.code.snippets

import andel.text.TextRange
import fleet.protocol.code.completion.VariableInformation
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.TestOnly

@Suppress("TestOnly")
@TestOnly
fun PlacementSnippet.normalize(): PlacementSnippet {
  // Every variable name becomes empty, so snippets differing only in names become equal.
  return copy(variables = variables.map { it.copy(name = "") })
}

/** A snippet placed in a document: where it lies, where its placeholders are, and what fills them. */
@Serializable
data class PlacementSnippet(
  val segments: List<Segment>,
  val placementRange: TextRange,
  val variables: List<VariableInformation>,
  val firstPlaceholderIndex: Int,
  val shortenLongNames: Boolean,
) {
  @Serializable
  data class Segment(val placeholderIndex: Int, val range: TextRange)

  /** How a snippet session ended: the user cancelled it, or the placed text stays. */
  @Serializable
  enum class PlacementMode { Cancelled, Replace }
}
