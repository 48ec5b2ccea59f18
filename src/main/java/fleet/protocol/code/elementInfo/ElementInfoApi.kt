/*
 * Declares a suspend call returning a flow of expression type information for a source location.
 */
package fleet.protocol.code.elementInfo

import fleet.api.SourceLocation
import fleet.api.codeinsight.CodeInsightApi
import kotlinx.coroutines.flow.Flow

interface ElementInfoApi : CodeInsightApi {
  suspend fun getExpressionTypes(location: SourceLocation): Flow<ExpressionTypeInfo>?
}
