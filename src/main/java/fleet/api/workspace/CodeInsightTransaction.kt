/*
 * Pairs a list of code insight events with one client UID for serialization.
 */
package fleet.api.workspace

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

/**
 * clientId is encoded through UIDSerializer rather than a default UID serializer.
 */
@Serializable
data class CodeInsightTransaction(
  val events: List<CodeInsightEvent>,
  @Serializable(with = UIDSerializer::class) val clientId: UID,
)
