/*
 * Keeps three concurrent indexes over open documents (by UID, by editor Document and by file
 * address) and keeps them in step as documents are added, removed, moved to a new address or
 * cleared. While a document with a file address is registered, the FSD file watcher ignores that
 * address; removal or a move allows the old address again.
 */
package fleet.backend.workspace

import com.intellij.openapi.editor.Document
import fleet.api.FileAddress
import fleet.backend.fs.FSDFileWatcher
import fleet.backend.writeAction
import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap

internal class DocumentInfoManager {
  private val _documents: MutableMap<UID, DocumentInfo> = ConcurrentHashMap()
  private val _ijDocuments: MutableMap<Document, UID> = ConcurrentHashMap()
  private val _fileAddresses: MutableMap<FileAddress, UID> = ConcurrentHashMap()

  val documents: Map<UID, DocumentInfo>
    get() = _documents

  val ijDocuments: Map<Document, UID>
    get() = _ijDocuments

  val fileAddresses: Map<FileAddress, UID>
    get() = _fileAddresses


  fun add(uid: UID, documentInfo: DocumentInfo) {
    _documents[uid] = documentInfo
    _ijDocuments[documentInfo.document] = uid

    if (documentInfo.fileAddress != null) {
      FSDFileWatcher.getInstance().ignoreFileAddress(documentInfo.fileAddress)
      _fileAddresses[documentInfo.fileAddress] = uid
    }
  }

  /**
   * Runs inside writeAction and returns null for an unknown UID. Otherwise it completes
   * documentRemoved so that anything waiting on it learns the document is gone.
   */
  fun remove(uid: UID): DocumentInfo? = writeAction {
    val documentInfo = _documents.remove(uid)
    if (documentInfo == null) return@writeAction null
    _ijDocuments.remove(documentInfo.document)
    // Reset the read-only marker on the document.
    documentInfo.document.putUserData(fleetReadOnlyKey, null)
    documentInfo.documentRemoved.complete(Unit)
    if (documentInfo.fileAddress != null) {
      FSDFileWatcher.getInstance().allowFileAddress(documentInfo.fileAddress)
      _fileAddresses.remove(documentInfo.fileAddress)
    }
    documentInfo
  }

  /**
   * compute makes the address swap atomic for each UID. An unknown UID stays absent because the
   * lambda returns null.
   */
  fun update(uid: UID, newFileAddress: FileAddress) {
    _documents.compute(uid) { _, documentInfo ->
      documentInfo?.let {
        val newDocumentInfo = documentInfo.copy(fileAddress = newFileAddress)
        // Replace the UID tied to the old file address with the new file address
        documentInfo.fileAddress?.let { _fileAddresses.remove(it) }
        _fileAddresses[newFileAddress] = uid
        documentInfo.fileAddress?.let { FSDFileWatcher.getInstance().allowFileAddress(it) }
        newDocumentInfo.fileAddress?.let { FSDFileWatcher.getInstance().ignoreFileAddress(it) }
        newDocumentInfo
      }
    }
  }

  fun clear() {
    // Copies the keys first because remove changes the map during the loop.
    _documents.keys.toList().forEach { uid -> remove(uid) }
  }
}
