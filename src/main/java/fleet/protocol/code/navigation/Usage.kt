/*
 * Describes one found code usage as a serializable record: where it is, its line and preview text,
 * plus optional icon, type, access and filter bits.
 */
package fleet.protocol.code.navigation

import fleet.api.Location
import fleet.api.codeinsight.Access
import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable
import java.util.BitSet

/**
 * filterResult names BitSetSerializer because kotlinx.serialization has no built-in BitSet
 * support, and the defaults on filterResult and access let input leave them out.
 */
@Serializable
data class Usage(
  val location: Location,
  val line: Long,
  val icon: ProtocolIcon?,
  val linePreview: String,
  val lineStartOffset: Long?,
  val usageType: String?,
  @Serializable(with = BitSetSerializer::class) val filterResult: BitSet? = null,
  val access: Access? = null,
)
