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
    Disposer.dispose(disposable)
  }
}
