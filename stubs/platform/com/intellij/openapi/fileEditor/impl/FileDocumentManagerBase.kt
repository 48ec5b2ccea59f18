// Stands in for the IDE platform: the documents of files. A text file's document is loaded with the file's charset (read-only when
// the file is); a binary file or a folder has none. Saving writes the text back to the file.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.vfs.VirtualFile
import java.util.Collections
import java.util.IdentityHashMap

open class FileDocumentManagerBase : FileDocumentManager() {
  private val documents = IdentityHashMap<VirtualFile, Document>()
  private val files = IdentityHashMap<Document, VirtualFile>()
  private val unsaved: MutableSet<Document> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))

  private val unsavedTracker = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      unsaved.add(event.document)
    }
  }

  override fun getDocument(file: VirtualFile): Document? {
    getCachedDocument(file)?.let { return it }
    if (file.isDirectory || file.fileType.isBinary) return null
    val document = DocumentImpl(String(file.contentsToByteArray(), file.charset))
    document.setReadOnly(!file.isWritable)
    synchronized(this) {
      getCachedDocument(file)?.let { return it }
      register(document, file)
    }
    return document
  }

  @Synchronized
  override fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  @Synchronized
  override fun getFile(document: Document): VirtualFile? = files[document]

  @Synchronized
  private fun register(document: Document, file: VirtualFile) {
    documents[file] = document
    files[document] = file
    document.addDocumentListener(unsavedTracker)
  }

  /** Reloads from the disk, on the dispatch thread, the documents of the chosen files that have no unsaved changes and that the guards let change. */
  fun reloadFromDisk(chosen: (VirtualFile) -> Boolean) {
    val application = ApplicationManager.getApplication()
    val candidates = synchronized(this) { documents.entries.filter { (file, _) -> chosen(file) } }
    for ((file, document) in candidates) {
      application.invokeLater {
        if (file.isValid && document !in unsaved && DocumentWriteAccessGuard.EP_NAME.extensionList.all { it.isWritable(document).isSuccess }) {
          // a read that is cancelled (its host's connection ends) leaves the document as it is
          val bytes = try { file.contentsToByteArray() } catch (e: ProcessCanceledException) { return@invokeLater }
          val text = String(bytes, file.charset)
          if (text != document.text) application.runWriteAction(Runnable { document.setText(text) })
          unsaved.remove(document)
        }
      }
    }
  }

  override fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (!unsaved.remove(document)) return
    file.setBinaryContent(document.text.toByteArray(file.charset))
  }

  override fun saveAllDocuments() = unsavedDocuments.forEach { saveDocument(it) }

  override fun isDocumentUnsaved(document: Document): Boolean = document in unsaved

  override val unsavedDocuments: Array<Document> get() = synchronized(unsaved) { unsaved.toTypedArray() }

  companion object {
    /** Makes [document] the document of [file]. */
    @JvmStatic
    fun registerDocument(document: Document, file: VirtualFile) {
      (getInstance() as FileDocumentManagerBase).register(document, file)
    }
  }
}
