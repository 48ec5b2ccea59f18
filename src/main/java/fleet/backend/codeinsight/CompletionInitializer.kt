/*
 * Builds the completion initialization context on demand: invoking it moves the editor caret to
 * the start of the range marker, then hands the project, editor and completion type to the backend
 * API and returns its context.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import fleet.backend.FleetEditor

internal class CompletionInitializer(
  private val editor: FleetEditor,
  private val offsetRangeMarker: RangeMarker,
  private val api: BackendCompletionApi,
  private val project: Project,
  private val completionType: CompletionType,
): () -> BackendCompletionApi.InitializationContext {
  override fun invoke(): BackendCompletionApi.InitializationContext {
    // A range marker's offset follows document edits, so the caret lands where the original offset
    // now is.
    editor.caretModel.moveToOffset(offsetRangeMarker.startOffset)
    return api.initializeCompletion(project, editor as Editor, completionType)
  }
}
