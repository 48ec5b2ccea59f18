/*
 * Holds one completion payload as a kotlinx-serializable record: characters, post-completion flag,
 * relative edits and cursor offset.
 */
package fleet.protocol.code.completion

import kotlinx.serialization.Serializable

@Serializable
data class DeclarativePayloadItem(
  val completionChars: String,
  val invokePostCompletion: Boolean,
  val relativeTextEdits: List<RelativeTextEdit>,
  val cursorOffsetAfter: Long,
)
