/*
 * Declares formatter calls; formatting text ranges and optimizing imports each yield a nullable
 * versioned operation, while the global tab settings call returns nothing.
 */
package fleet.protocol.code.formatter

import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.api.codeinsight.CodeInsightApi
import fleet.api.workspace.document.VersionedOperation

interface FormatterApi : CodeInsightApi {
  suspend fun formatDocument(fileDescriptor: FileDescriptor, locations: List<TextRange>): VersionedOperation?
  suspend fun setGlobalSettings(tabSize: Int, useSpaces: Boolean)
  suspend fun optimizeImports(fileDescriptor: FileDescriptor): VersionedOperation?
}
