/*
 * Bundles a send channel and a receive channel of one element type into one serializable value,
 * each channel encoded by its own rpc serializer.
 */
package fleet.api

import fleet.rpc.core.ReceiveChannelSerializer
import fleet.rpc.core.SendChannelSerializer
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.Serializable

@Serializable
data class Socket<T>(
    @Serializable(with = SendChannelSerializer::class)
    val sender: SendChannel<T>,
    @Serializable(with = ReceiveChannelSerializer::class)
    val receiver: ReceiveChannel<T>
)
