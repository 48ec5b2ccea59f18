/*
 * Resolves the document for a file in a createDocument instruction by fetching the file's
 * document, mapping the file address to the forced language, and seeding the text. A binary file
 * without a document gets a detached one, and any other miss throws.
 */
package fleet.backend.workspace

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.workspace.DocumentLocation
import fleet.backend.language.FleetLanguageSubstitutor

internal class CreateDocumentLambda(
  private val file: VirtualFile,
  private val documentLocation: DocumentLocation,
  private val forceLanguage: Language,
  private val initialText: String,
) : () -> Document {
  override fun invoke(): Document {
    val fileDocumentManager = FileDocumentManager.getInstance()
    val document = fileDocumentManager.getDocument(file)
    // This runs before the null check, so the mapping is recorded even when the call then fails.
    FleetLanguageSubstitutor.getInstance().updateMapping(documentLocation.fileAddress, forceLanguage)
    return (document?.also { document ->
                                               document.setTextIfNeeded(initialText)
                                             }
                                             ?: if (file.fileType.isBinary) {
                                               // binary files have no document of their own, so a detached one is made
                                               DocumentImpl(initialText)
                                             }
                                             else {
                                               // A non-binary file with no document yields null
                                               // here, which reaches the error call below.
                                               null
                                             })
    ?: error("couldn't find document for file in `createDocument` instruction: $documentLocation")
  }
}
