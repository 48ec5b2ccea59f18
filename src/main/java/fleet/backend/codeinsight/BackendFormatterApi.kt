/*
 * Serves formatter requests for workspace documents through IntelliJ's code style machinery.
 * Reformatting and import optimization both go through performAction, which finds the document,
 * commits it and runs the edit inside a write action. The edit is captured as a VersionedOperation
 * tagged with the document timestamp read before the edit. Null comes back when the document has
 * no project, no PSI file, or no resulting change.
 */
package fleet.backend.codeinsight

import andel.text.TextRange
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.workspace.document.VersionedOperation
import fleet.backend.FleetEditor
import fleet.backend.writeAction
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.formatter.FormatterApi
import fleet.util.UID

internal class BackendFormatterApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), FormatterApi {
  override suspend fun formatDocument(fileDescriptor: FileDescriptor, locations: List<TextRange>): VersionedOperation? {
    return performAction(fileDescriptor.documentIdOrFail()) { project, psiFile ->
      fileDescriptor.validate()
      CodeStyleManager.getInstance(project).reformatText(psiFile, locations.map { it.toTextRange() })
    }
  }

  override suspend fun setGlobalSettings(tabSize: Int, useSpaces: Boolean) {
    // Applies to the whole backend rather than to one document.
    FleetBackendIndentOptionsProvider.setOptions(tabSize, useSpaces)
  }

  override suspend fun optimizeImports(fileDescriptor: FileDescriptor): VersionedOperation? {
    return performAction(fileDescriptor.documentIdOrFail()) { project, psiFile ->
      fileDescriptor.validate()
      OptimizeImportsProcessor(project, psiFile).runWithoutProgress()
    }
  }

  // Runs the action on the document's PSI inside a write action and returns the resulting change.
  private suspend fun performAction(documentId: UID, action: (Project, PsiFile) -> Unit): VersionedOperation? {
    val (docInfo, project) = ws.findDocument(documentId)
    // A document with no project ends the request with null.
    val fleetEditor = FleetEditor.create(project ?: return null, docInfo)
    return writeAction {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: return@writeAction null
      // Committing first makes the PSI match the current text before the action edits it.
      PsiDocumentManager.getInstance(project).commitDocument(docInfo.document)
      // Read before the edit, so the operation is versioned against the pre-edit text.
      val version = docInfo.timestamp
      val operation = fleetEditor.collectDocumentChanges { action(project, psiFile) }
                        .changedDocuments[docInfo.document] ?: return@writeAction null
      VersionedOperation(version, operation)
    }
  }
}
