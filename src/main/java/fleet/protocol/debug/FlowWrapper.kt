/*
 * Holds a Flow in a serializable data class whose flow field FlowSerializer encodes.
 */
package fleet.protocol.debug

import fleet.rpc.core.FlowSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class FlowWrapper<T>(
  @Serializable(with = FlowSerializer::class)
  val flow: Flow<T>,
)
