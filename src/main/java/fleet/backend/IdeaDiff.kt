package fleet.backend

import andel.operation.Op
import andel.operation.Operation
import andel.operation.normalizeHard
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import fleet.api.FileAddress
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.VersionedOperation
import fleet.backend.fs.fileAddress
import fleet.backend.fs.findVirtualFile
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.allowAllChanges
import fleet.util.UID
import java.util.IdentityHashMap

/**
 * What a block changed: each changed document with the operation from its text before the block to its
 * text after it, and the file changes of its dry run.
 */
class IdeaDiff(
  val changedDocuments: Map<Document, Operation>,
  val files: DiffCollector,
)

/**
 * Runs [block] (in a write action when [startWriteAction]) as a dry run and returns what it changed. The
 * file system only records the block's file changes, and each changed document gets its old text back,
 * so the workspace, which owns the texts, can apply the diff.
 */
fun collectDocumentChanges(project: Project, startWriteAction: Boolean, block: () -> Unit): IdeaDiff {
  val disposable = Disposer.newDisposable("collectDocumentChanges in ${project.name}")
  // the block's edits and their undoing are the backend's own, allowed on the workspace's read-only documents too
  val allowed = allowAllChanges.getAndSet(true)
  try {
    val files = DiffCollector()
    files.attach(disposable)
    val oldTexts = IdentityHashMap<Document, String>()
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) {
        synchronized(oldTexts) { oldTexts.putIfAbsent(event.document, event.document.text) }
      }
    }, disposable)
    if (startWriteAction) writeAction(block) else block()
    val changes = synchronized(oldTexts) { oldTexts.toList() }.mapNotNull { (document, oldText) ->
      val operation = normalizeHard(Operation(Op.Replace(oldText, document.text)))
      operation.ops.filterIsInstance<Op.Replace>().singleOrNull()?.let { replace ->
        val offset = (operation.ops.first() as? Op.Retain)?.len?.toInt() ?: 0
        writeAction { document.replaceString(offset, offset + replace.insert.length, replace.delete) }
        document to operation
      }
    }
    return IdeaDiff(changes.toMap(), files)
  }
  finally {
    allowAllChanges.set(allowed)
    Disposer.dispose(disposable)
  }
}

/**
 * The diff as the workspace takes it: the documents it knows by their id, each operation with the version it
 * applies to; the other documents as changes of their files; removed files with the text they had.
 */
fun IdeaDiff.toProtocolDiff(ws: BackendWorkspace): GlobalDiff {
  val documents = HashMap<UID, VersionedOperation>()
  val fileChanges = HashMap<FileAddress, Operation>()
  for ((document, operation) in changedDocuments) {
    val id = ws.findWsDocumentId(document)
    if (id != null) documents[id] = VersionedOperation(ws.findDocument(id).first.timestamp, operation)
    else document.findVirtualFile()?.fileAddress()?.let { fileChanges[it] = operation }
  }
  return GlobalDiff(
    addedFiles = files.addedFiles.toMap(),
    removedFiles = files.deletedFiles.associateWith { address -> address.findVirtualFile()?.contentsToByteArray()?.toString(Charsets.UTF_8) ?: "" },
    movedFiles = files.movedFiles.toMap(),
    changedFiles = fileChanges,
    changedDocuments = documents,
  )
}
