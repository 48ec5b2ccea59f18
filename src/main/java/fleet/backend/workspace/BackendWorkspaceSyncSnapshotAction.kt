/*
 * When invoked, copies a CodeInsightDocument's text, timestamp and last edit id onto a local
 * DocumentInfo, setting the text only if needed.
 */
package fleet.backend.workspace

import fleet.api.workspace.CodeInsightDocument

internal class BackendWorkspaceSyncSnapshotAction(
  private val document: DocumentInfo,
  private val documentEntity: CodeInsightDocument,
) : () -> Unit {
  override fun invoke() {
    document.document.setTextIfNeeded(documentEntity.text)
    document.timestamp = documentEntity.timestamp
    document.lastEditId = documentEntity.lastEditId
  }
}
