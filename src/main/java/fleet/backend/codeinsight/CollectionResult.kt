/*
 * Applies a chosen completion item at the main caret and any extra carets, then reports where the
 * carets ended up. invoke commits the document in a write action, runs the insert handler through
 * the completion API, and stores the resulting caret offsets in newCaretOffsets for the caller to
 * read.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import fleet.backend.FleetEditor
import fleet.backend.runWithDeferredInvocations
import fleet.backend.writeAction
import fleet.protocol.code.completion.InsertionOffsets
import kotlin.jvm.internal.Ref

internal class CollectionResult(
  private val api: BackendCompletionApi,
  private val editor: FleetEditor,
  private val mainCaretOffset: InsertionOffsets,
  private val auxiliaryCaretOffsets: List<InsertionOffsets>,
  private val newCaretOffsets: Ref.ObjectRef<List<Long>>,
  private val project: Project,
  private val session: BackendCompletionApi.CompletionSession,
  private val completionChar: Char,
  private val insertHandler: InsertHandler<LookupElement>,
  private val lookupElement: LookupElement
) : () -> Unit {
  /**
   * Offsets are copied out of the returned markers before each one is disposed, so the holder
   * keeps plain numbers that outlive the markers.
   */
  override fun invoke() {
    // The main caret comes first in the list, ahead of the auxiliary ones.
    api.usingInsertionMarkersPerCaret(editor.document, listOf(mainCaretOffset) + auxiliaryCaretOffsets) { insertionCaretMarkers ->
      runWithDeferredInvocations(project) {
        writeAction {
          // Commit the document so that the PSI reflects the latest changes.
          PsiDocumentManager.getInstance(project).commitDocument(editor.document)
          // The double-bang throws if the session's file has no PSI view.
          val file = PsiManager.getInstance(project).findFile(session.file)!!
          api.insertWithCaretMarkers(
            session,
            completionChar,
            file,
            editor,
            insertionCaretMarkers,
            { context -> insertHandler.handleInsert(context, lookupElement) }
          )
          // This marker is the block's last value, so it is what this block hands back.
          editor.createRangeMarkerFromCurrentCaretOffset()
        }
      }
    }.also { caretMarkers ->
      newCaretOffsets.element = caretMarkers.map { it.startOffset.toLong() }
    }.forEach { it.dispose() }
  }
}
