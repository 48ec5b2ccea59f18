/*
 * Declares suspending symbol searches: a project-wide query streamed as a Flow of
 * FoundSymbolsDelta lists, a query within one document, and resolving a documentation url to a
 * nullable SymbolDefinition.
 */
package fleet.protocol.code.symbols

import fleet.api.SourcePosition
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.rpc.FleetApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

interface FindSymbolApi : FleetApi {
  suspend fun findSymbols(query: String, primeSymbolsOnly: Boolean, includeNonProjectSymbols: Boolean, limit: Int): Flow<List<FoundSymbolsDelta>>
  suspend fun findSymbolsInDocument(documentId: UID, query: String, primeSymbolsOnly: Boolean): List<WorkspaceSymbol>
  suspend fun findSymbolInDocumentation(url: String, context: SourcePosition): SymbolDefinition?
}
