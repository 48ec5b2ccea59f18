/*
 * Declares the suspend operations a completion provider exposes over the code-insight API. It can
 * fetch completion items at a source position, apply a chosen item at the main and auxiliary
 * carets, release a session, or complete the current statement.
 */
package fleet.protocol.code.completion

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.api.codeinsight.CodeInsightApi
import fleet.util.UID

interface CompletionApi : CodeInsightApi {
  suspend fun getCompletionItems(sourcePosition: SourcePosition, smartCompletion: Boolean): CompletionResponse?

  suspend fun handleInsert(elementId: UID,
                           fileDescriptor: FileDescriptor,
                           mainCaretOffset: InsertionOffsets,
                           auxiliaryCaretOffsets: List<InsertionOffsets>,
                           completionChar: Char): InsertionResult

  /**
   * Takes a session UID, which is separate from the element UID that handleInsert receives.
   */
  suspend fun cleanup(sessionId: UID)

  /**
   * handles completeStatement action
   */
  suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult
}
