/*
 * Carries a completion session id, a replacement offset and the completion items, streamed as
 * chunks.
 */
package fleet.protocol.code.completion

import fleet.api.SourcePosition
import fleet.rpc.core.FlowSerializer
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * Flow has no built-in kotlinx serializer, so completionItems names FlowSerializer.
 */
@Serializable
data class CompletionResponse(
  val sessionId: UID,
  val replacementOffset: SourcePosition,
  @Serializable(with = FlowSerializer::class) val completionItems: Flow<CompletionItemChunk>,
)
