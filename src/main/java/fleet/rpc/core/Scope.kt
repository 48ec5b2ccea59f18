/*
 * Pairs a receive-only and a send-only Unit channel in one serializable value.
 */
package fleet.rpc.core

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

/**
 * Each property names its own serializer, since kotlinx.serialization has no built-in serializer
 * for channel types.
 */
@Serializable
data class Scope(
  @Serializable(with = ReceiveChannelSerializer::class) val cancellation: ReceiveChannel<Unit>,
  @Serializable(with = SendChannelSerializer::class) val completion: SendChannel<Unit>,
)
