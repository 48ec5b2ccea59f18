/*
 * Holds a find-usages answer: target presentations, filter labels keyed by number, and usage
 * chunks delivered as a stream.
 */
package fleet.protocol.code.navigation

import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.rpc.core.FlowSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * The flow needs FlowSerializer because kotlinx.serialization has no built-in serializer for Flow.
 */
@Serializable
data class FindUsagesResult(
  val targets: List<UsagesTargetPresentation>,
  val allFilters: Map<Int, String>,
  @Serializable(with = FlowSerializer::class) val usageChunks: Flow<UsageChunk>,
)
