package fleet.protocol.code.completion

import andel.operation.Operation
import fleet.api.codeinsight.ProtocolIcon
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of a completion list. */
@Serializable
sealed class CompletionItem {
  /** A plain entry: the client inserts [insertionText] (or the only lookup string) in place of the typed prefix. */
  @Serializable
  @SerialName("Basic")
  data class Basic(
    val uid: UID,
    val lookupStrings: Set<String>,
    val presentationText: String?,
    val insertionText: String?,
    val presentationTailText: String?,
    val presentationTypeText: String?,
    val icon: ProtocolIcon?,
    val isCaseSensitive: Boolean,
    val tags: Set<CompletionItemTag>,
    val prefixLength: Int,
    val presentationMajor: Int,
    val presentationMinor: Long,
  ) : CompletionItem()

  /** A [basic] entry whose insertion the client finishes itself with [postInsertPatches]. */
  @Serializable
  @SerialName("DeclarativeInsert")
  data class DeclarativeInsert(val basic: Basic, val postInsertPatches: List<DeclarativePayloadItem>) : CompletionItem()

  /** A live template: [template] holds `${n}` placeholders described by [templateVariables]. */
  @Serializable
  @SerialName("Snippet")
  data class Snippet(
    val presentationTypeText: String?,
    val lookupString: String,
    val template: String,
    val templateVariables: List<VariableInformation>,
    val shortenLongNames: Boolean,
    val shortenFqNamesLanguages: List<String>,
    val icon: ProtocolIcon?,
    val uid: UID,
    val prefixLength: Int,
    val presentationMajor: Int,
    val presentationMinor: Long,
  ) : CompletionItem()
}

/** A placeholder of a snippet. */
@Serializable
data class VariableInformation(
  val placeholderIndex: Int,
  val name: String,
  val defaultText: String,
  val expression: String,
  val allowedValues: List<String> = emptyList(),
  val requiresExplicitInput: Boolean,
)

/** An edit relative to the caret after insertion: replace [rangeInsertionPoint]..[rangeExpectedContent] with [newText]. */
@Serializable
data class RelativeTextEdit(val rangeInsertionPoint: Int, val rangeExpectedContent: Int, val newText: String)

/** Where the completed identifier lies around one caret. */
@Serializable
data class InsertionOffsets(val startOffset: Long, val selectionEndOffset: Long, val identifierEndOffset: Long)

/** The edit that an insertion made, where the carets went, and a snippet to run if the insertion started one. */
@Serializable
data class InsertionResult(
  val timestamp: Long,
  val operation: Operation?,
  val caretOffsets: List<Long>,
  val capturedSnippet: PlacementSnippet?,
)
