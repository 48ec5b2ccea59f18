/*
 * Declares a suspend call that fetches documentation text for a source position, or null.
 */
package fleet.protocol.code.documentation

import fleet.api.SourcePosition
import fleet.api.codeinsight.CodeInsightApi

interface DocumentationApi : CodeInsightApi {
  suspend fun getDocumentation(location: SourcePosition): String?
}
