package fleet.api

import kotlinx.coroutines.channels.Channel

class Connection<T> {
    val localSocket: Socket<T>
    val remoteSocket: Socket<T>

    init {
        // Default rendezvous channels: each send suspends until the other socket receives.
        val localToRemote = Channel<T>()
        val remoteToLocal = Channel<T>()

        // Each socket sends on the channel the other one receives from
        localSocket = Socket(localToRemote, remoteToLocal)
        remoteSocket = Socket(remoteToLocal, localToRemote)
    }
}
