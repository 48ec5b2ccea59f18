/*
 * Declares type hierarchy lookups from a position: super symbols as a flow of definitions, sub
 * symbols as one result.
 */
package fleet.protocol.code.navigation

import fleet.api.SourcePosition
import fleet.api.codeinsight.CodeInsightApi
import kotlinx.coroutines.flow.Flow

interface TypeHierarchyApi : CodeInsightApi {
  suspend fun getSuperSymbols(elementPosition: SourcePosition): Flow<SymbolDefinition>?
  suspend fun getSubSymbols(elementPosition: SourcePosition): FindSymbolDefinitionResult?
}
