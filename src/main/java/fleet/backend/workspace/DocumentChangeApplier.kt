/*
 * Applies a change's ops in order to the document, using a running offset into the text as it is
 * being edited.
 */
package fleet.backend.workspace

import andel.operation.Op
import com.intellij.openapi.editor.Document
import fleet.api.workspace.CodeInsightEvent

/**
 * Apply a [CodeInsightEvent.DocumentChanged] to the document.
 */
internal class DocumentChangeApplier(
  private val instruction: CodeInsightEvent.DocumentChanged,
  private val doc: Document,
) : () -> Unit {
  override fun invoke() {
    // For "foo ab" with Retain(4) then Replace("ab"→"xyz"), the calls are replaceString(4, 6,
    // "xyz") and then i = 7.
    var i = 0
    for (op in instruction.operation.ops) {
      when (op) {
        is Op.Replace -> {
          doc.replaceString(i, i + op.delete.length, op.insert)
          i += op.insert.length
        }

        is Op.Retain -> {
          i += op.len.toInt()
        }
      }
    }
  }
}
