/*
 * Lists quick fixes at a source position: validates the position, resolves the document's PSI
 * file, places the caret, collects intentions from the backend, drops vetoed actions and maps the
 * rest to text-only QuickFix entries.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.daemon.DaemonApi

internal class AvailableIntentionsCollector(
  private val backend: BackendDaemonApi,
  private val sourcePosition: SourcePosition,
  private val project: Project,
  private val docInfo: DocumentInfo,
  private val fleetEditor: FleetEditor
) {
  operator fun invoke() : List<DaemonApi.QuickFix> {
    backend.validate(sourcePosition)
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: error("no psi for this doc")

    // collectIntentions gets only the editor and file, so the caret offset is how the position
    // reaches it; this move must come before that call.
    fleetEditor.caretModel.moveToOffset(sourcePosition.offset.toInt())
    val availableIntentions = backend.collectIntentions(fleetEditor as Editor, psiFile)
    return availableIntentions.mapNotNull {
      if (BackendActionVetoer.isActionVetoed(it.action)) return@mapNotNull null
      DaemonApi.QuickFix(it.action.text, null)
    }
  }
}
