/*
 * Lets a document change only while the shared allowAllChanges flag is set or the document itself
 * allows change, and fails otherwise.
 */
package fleet.backend.workspace

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard
import com.intellij.openapi.fileEditor.FileDocumentManager

class FleetDocumentWriteAccessGuard: DocumentWriteAccessGuard() {
  override fun isWritable(document: Document): Result {
      return if (allowAllChanges.get() || document.isChangeAllowed())
          success()
      else
          fail("forbid to change document ${FileDocumentManager.getInstance().getFile(document)} outside of change block")
  }

}
