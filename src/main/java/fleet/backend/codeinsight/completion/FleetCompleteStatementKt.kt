/*
 * Applies the language's smart-enter processors to an editor and packages the resulting edit as an
 * insertion result. The language is found under a read action. Then, on the UI thread, the
 * document is committed and the processors run in a write action while document changes are
 * recorded. The recorded edit, the workspace document's timestamp and the caret offset form the
 * result. Null is returned when there is no language, no processor, no processor handles the
 * statement, or no change is recorded.
 */
package fleet.backend.codeinsight.completion

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessors
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiUtilBase

import fleet.backend.FleetEditor
import fleet.backend.codeinsight.BackendCompletionApi
import fleet.backend.invokeAndWait
import fleet.backend.runWithDeferredInvocations
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.writeAction
import fleet.protocol.code.completion.InsertionResult

suspend fun completeStatementInEditor(
  ws: BackendWorkspace,
  project: Project,
  editor: FleetEditor,
): InsertionResult? {
  val language = readAction {
    PsiUtilBase.getLanguageInEditor(editor, project)
  } ?: return null
  val processors = SmartEnterProcessors.INSTANCE.allForLanguage(language)
  if (processors.isEmpty()) {
    BackendCompletionApi.logger.trace("no processors found for language $language, cancelling completion")
    return null
  }
  // Set inside the write action and checked only after invokeAndWait has returned.
  var processed = false
  val diff = invokeAndWait {
    editor.collectDocumentChanges(false) {
      runWithDeferredInvocations(project) {
        writeAction {
          // Committing first lets the processors see PSI that matches pending document edits.
          PsiDocumentManager.getInstance(project).commitDocument(editor.document)
          val psiFile = PsiUtilBase.getPsiFileInEditor(editor, project) ?: return@writeAction
          // the first processor that handles the statement wins
          for (processor in processors) {
            if (processor.process(project, editor, psiFile)) {
              BackendCompletionApi.logger.trace("processed by processor $processor")
              processed = true
              return@writeAction
            }
            BackendCompletionApi.logger.trace("processor $processor returned false, skipping")
          }
        }
      }
    }
  }
  if (!processed) {
    return null
  }
  // Only this editor's document change is used; changes to other documents in the diff are
  // ignored.
  val operation = diff.changedDocuments[editor.document]
  if (operation == null) {
    BackendCompletionApi.logger.trace("empty operation, returning null")
    return null
  }
  val wsVersion = ws.findDocument(ws.findWsDocumentId(editor.document)!!).first.timestamp
  // The caret offset after processing becomes the single reported caret position.
  return InsertionResult(
    wsVersion,
    operation,
    listOf(editor.caretModel.currentCaret.offset.toLong()),
    null,
  )
}
