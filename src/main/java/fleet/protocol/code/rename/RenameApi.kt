package fleet.protocol.code.rename

import fleet.api.codeinsight.CodeInsightApi

/**
 * Session creation may yield null, so callers must check before use.
 */
interface RenameApi : CodeInsightApi {
  /**
   * Creates a new rename session.
   */
  suspend fun createRenameSession(): RenameSession?
}
