/*
 * Registers a watch on one address, then drains its events through the watcher; consume cancels
 * the channel when processing ends or fails.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.backend.workspace.FleetConnection
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume

private suspend fun watchRoot(watcher: FSDFileWatcher, connection: FleetConnection, address: FileAddress, recursive: Boolean) {
  val channel = Channel<FsEvent>()

  channel.consume {
    val watchId = watcher.watch(connection, address, recursive, channel)
    // Throws IllegalStateException if watch returns false, so processing never starts.
    check(watchId)

    watcher.processEvents(address.hostId, channel)
  }
}
