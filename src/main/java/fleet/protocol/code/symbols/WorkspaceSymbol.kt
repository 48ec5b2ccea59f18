/*
 * Describes one workspace symbol as a kotlinx-serializable value carrying its name, display text,
 * icon, container and location.
 */
package fleet.protocol.code.symbols

import fleet.api.Location
import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable

/**
 * Name and presentableText have no defaults, so each must be given; location falls back to
 * Location.Unknown.
 */
@Serializable
data class WorkspaceSymbol(
  val name: String,
  val presentableText: String?,
  val icon: ProtocolIcon? = null,
  val containerName: String? = null,
  val location: Location = Location.Unknown,
)
