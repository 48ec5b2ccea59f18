/*
 * Bundles documents, editors, a Long counter per UID and a transaction flow into one serializable
 * value.
 */
package fleet.api.workspace

import fleet.rpc.core.FlowSerializer
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization has no built-in serializer for Flow, so txs names one explicitly.
 */
@Serializable
data class CodeInsightSubscription(
  val documents: List<CodeInsightDocument>,
  val editors: List<CodeInsightEditor>,
  val vectorClock: Map<UID, Long>,
  @Serializable(with = FlowSerializer::class) val txs: Flow<CodeInsightTransaction>,
)
