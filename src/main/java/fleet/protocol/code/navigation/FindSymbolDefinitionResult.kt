/*
 * Pairs definition targets with a Flow of declaration chunks; kotlinx.serialization has no
 * built-in Flow serializer, so FlowSerializer handles that field.
 */
package fleet.protocol.code.navigation

import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.rpc.core.FlowSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class FindSymbolDefinitionResult(
  val targets: List<UsagesTargetPresentation>,
  val declarationChunks: @Serializable(with = FlowSerializer::class) Flow<SymbolDeclarationChunk>
)
