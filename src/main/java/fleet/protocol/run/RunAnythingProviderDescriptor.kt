/*
 * Bundles a provider's id, command alias strings and icon into one kotlinx-serializable value.
 */
package fleet.protocol.run

import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable

/**
 * Every property type, including the id and icon types, needs a serializer for this to compile.
 */
@Serializable
data class RunAnythingProviderDescriptor(
  val id: RunAnythingProviderId,
  val commandAliases: List<String>,
  val icon: ProtocolIcon
)
