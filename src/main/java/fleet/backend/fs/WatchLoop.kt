/*
 * Collects watch events for the owner's file path into a LibraryEventCollector bound to that same
 * owner.
 */
package fleet.backend.fs

import fleet.api.WatchApi
import fleet.api.watch

internal class WatchLoop(
  private val watchApi: WatchApi,
  private val owner: FleetLibrariesCache.LibReference,
) {
  suspend fun run() {
    watch(watchApi, owner.fileAddress.path).collect(LibraryEventCollector(owner))
  }
}
