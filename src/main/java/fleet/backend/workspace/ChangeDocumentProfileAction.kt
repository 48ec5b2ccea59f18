/*
 * Applies a document-profile change event: the language mapping is carried from the document's old
 * file address to the new one, and replaced if the event's media type gives a different language.
 * Then the file is moved, or a document without a file is bound to the VFS file at the new
 * address, while a DiffCollector is attached. The document manager's address is updated last.
 */
package fleet.backend.workspace

import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.util.Disposer
import fleet.api.workspace.CodeInsightEvent
import fleet.backend.DiffCollector
import fleet.backend.fs.findVirtualFile
import fleet.backend.fs.moveFile
import fleet.backend.language.FleetLanguageSubstitutor
import fleet.backend.language.findLanguage

internal class ChangeDocumentProfileAction(
  private val event: CodeInsightEvent.DocumentProfileChanged,
  private val workspace: BackendWorkspace,
) : () -> Unit {
  override fun invoke() {
    val documentId = event.documentId.id
    // Throws IllegalStateException for a document the manager doesn't know; the next line then
    // assumes workspace.documents also holds it.
    check(documentId in workspace.documentManager.documents)
    val documentInfo = workspace.documents[documentId]!!

    val oldFileAddress = documentInfo.fileAddress
    val newFileAddress = event.newDocumentLocation.fileAddress

    val oldDocumentLanguage = oldFileAddress?.let {
      FleetLanguageSubstitutor.getInstance().getLanguage(it)
    }
    if (oldFileAddress != null && newFileAddress != oldFileAddress) {
      FleetLanguageSubstitutor.getInstance().updateMapping(oldFileAddress, null)
      FleetLanguageSubstitutor.getInstance().updateMapping(newFileAddress, oldDocumentLanguage)
    }
    val newDocumentLanguage = event.newDocumentMediaType?.findLanguage()
    // A missing media type gives a null language, so a document whose old address mapped to
    // language X ends with no mapping at the new address.
    if (oldDocumentLanguage != newDocumentLanguage) {
      FleetLanguageSubstitutor.getInstance().updateMapping(newFileAddress, newDocumentLanguage)
    }

    // Disposed in finally, so the collector is released even when the move throws.
    val disposable = Disposer.newDisposable()
    try {
      val diffCollector = DiffCollector()
      diffCollector.attach(disposable)
      if (oldFileAddress != null) {
        moveFile(workspace, oldFileAddress, newFileAddress)
      }
      else {
        // No previous file: bind the document to the file already present in VFS
        val file = newFileAddress.findVirtualFile()
        if (file != null) {
          FileDocumentManagerBase.registerDocument(documentInfo.document, file)
        }
        else {
          BackendWorkspace.logger.takeIf { it.isWarnEnabled }?.warn("Could not set up mapping from document ${documentInfo.document} to file $newFileAddress because VFS doesn't have such a file")
        }
      }
    }
    finally {
      Disposer.dispose(disposable)
    }

    workspace.documentManager.update(documentId, newFileAddress)
  }
}
