/*
 * Validates the source position with receiver, then returns a zero-width RangeMarker on the
 * editor's document, using the offset narrowed to Int for both ends.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange
import fleet.api.SourcePosition
import fleet.backend.FleetEditor

internal class CompletionOffsetRangeMarker(
  private val receiver: BackendCompletionApi,
  private val sourcePosition: SourcePosition,
  private val editor: FleetEditor,
) : () -> RangeMarker {

  override operator fun invoke(): RangeMarker {
    receiver.validate(sourcePosition)
    val document = editor.document
    val offset = sourcePosition.offset.toInt()
    return document.createRangeMarker(TextRange(offset, offset))
  }
}
