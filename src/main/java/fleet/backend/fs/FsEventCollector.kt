/*
 * Turns each batch of file-system events from one host into notifications on the watcher's sink.
 * Each event path is paired with the host id and converted to a virtual file path first. Changed
 * and removed events whose address is in the watcher's ignored set are skipped.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.HostId
import kotlinx.coroutines.flow.FlowCollector

internal class FsEventCollector(
  private val hostId: HostId,
  private val watcher: FSDFileWatcher,
) : FlowCollector<List<FsEvent>> {

  override suspend fun emit(value: List<FsEvent>) {
    for (fsEvent in value) {
      val fileAddress = FileAddress(hostId, fsEvent.path)
      val virtualFilePath = toVirtualFilePath(fileAddress)
      when (fsEvent) {
        is FsEvent.Changed -> {
          if (watcher.ignored.contains(fileAddress)) {
            continue
          }
          // A changed directory is marked dirty itself, while a changed file falls through to mark
          // its parent.
          if (fsEvent.isDirectory) {
            watcher.notificationSink.notifyDirtyDirectory(virtualFilePath)
            continue
          }
          // A changed file marks its parent directory dirty
          val parent = fsEvent.path.parent() ?: continue
          val parentFileAddress = FileAddress(hostId, parent)
          val parentVirtualFilePath = toVirtualFilePath(parentFileAddress)
          watcher.notificationSink.notifyDirtyDirectory(parentVirtualFilePath)
        }

        is FsEvent.Removed -> {
          if (watcher.ignored.contains(fileAddress)) {
            continue
          }
          watcher.notificationSink.notifyPathCreatedOrDeleted(virtualFilePath)
        }

        is FsEvent.Rescan -> {
          // Rescans skip the ignored check, so ignored paths are still marked dirty recursively.
          watcher.notificationSink.notifyDirtyPathRecursive(virtualFilePath)
        }
      }
    }
  }
}
