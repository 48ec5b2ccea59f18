/*
 * Builds a Document for a FileAddress from in-memory text, backed by an ImaginaryLightVirtualFile
 * rather than a file on disk.
 */
package fleet.backend.workspace

import com.intellij.codeInsight.daemon.OutsidersPsiFileSupport
import com.intellij.lang.Language
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import fleet.api.FileAddress
import fleet.api.name
import fleet.backend.fs.toVirtualFilePath

/**
 * A binary file type gets a standalone DocumentImpl, and any other type gets the document
 * FileDocumentManager binds to the virtual file.
 */
fun createImaginaryDocument(fileAddress: FileAddress, language: Language?, text: CharSequence): Document {
  // The file type is looked up from the address name alone, so the extension decides binary versus
  // text.
  val file = ImaginaryLightVirtualFile(fileAddress,
                                       FileTypeRegistry.getInstance().getFileTypeByFileName(fileAddress.name),
                                       text)
  if (language != null) {
    file.language = language
  }
  // Marks the file through OutsidersPsiFileSupport with the path converted from the address.
  OutsidersPsiFileSupport.markFile(file, toVirtualFilePath(fileAddress))
  file.isWritable = true
  // Binary documents are created inside a write action, and text documents are looked up inside a
  // read action.
  return if (file.fileType.isBinary) WriteAction.computeAndWait<Document, Throwable> { DocumentImpl(text) }
  else ReadAction.compute<Document, Throwable> { findDocument(file, fileAddress) }
}

/**
 * Throws IllegalArgumentException naming the address when FileDocumentManager returns no document.
 */
private fun findDocument(file: ImaginaryLightVirtualFile, address: FileAddress): Document =
  requireNotNull(FileDocumentManager.getInstance().getDocument(file)) { "Cannot create an imaginary document with $address" }
