/*
 * Waits for the watch service on the owner's host, then runs a WatchLoop for that owner inside
 * durable until it returns or throws.
 */
package fleet.backend.fs

import fleet.api.WatchApi
import fleet.backend.workspace.FleetConnection
import fleet.rpc.client.durable

internal class WatcherAttachment(
  private val owner: FleetLibrariesCache.LibReference,
) {
  suspend fun attach(connection: FleetConnection) {
    try {
      val hostId = owner.fileAddress.hostId
      // A failure or timeout while waiting here still reaches the finally block, so
      // watcherAttached is cleared then too.
      val watchApi = connection.waitForServiceWithTimeout(WatchApi::class, hostId)

      durable {
        WatchLoop(watchApi, owner).run()
      }
    }
    // The watcher counts as detached however the attachment ends.
    finally {
      owner.watcherAttached.set(false)
    }
  }
}
