/*
 * Declares navigation queries from a source position: definition and type-definition flows, usages
 * within a scope, and a single reference.
 */
package fleet.protocol.code.navigation

import fleet.api.SourcePosition
import fleet.api.codeinsight.CodeInsightApi
import kotlinx.coroutines.flow.Flow

interface NavigationApi : CodeInsightApi {
  /**
   * Among these calls only findUsages takes a Scope argument.
   */
  enum class Scope { Everything, AllProject, ProjectFiles }
  suspend fun findDefinition(origin: SourcePosition): Flow<SymbolDefinition>?
  suspend fun findTypeDefinition(origin: SourcePosition): Flow<SymbolDefinition>?
  suspend fun findUsages(origin: SourcePosition, scope: Scope): FindUsagesResult?
  suspend fun findReference(origin: SourcePosition): NavigationReference?
}
