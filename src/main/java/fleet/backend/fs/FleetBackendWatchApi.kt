package fleet.backend.fs

import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FsEvent
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.SendChannel

/**
 * The WatchApi of the backend's own host: each watch adds its channel to the watchers of
 * [FleetBackendFsApiVirtualFileListener], which sends it the changes of the platform's files, and the path becomes a
 * watched root of the local file system (so changes made on the disk are among them); closing the channel ends the watch.
 */
class FleetBackendWatchApi : WatchApi {
  override suspend fun watch(path: ProtocolPath, events: SendChannel<FsEvent>) =
    addWatcher(FleetBackendFsApiVirtualFileListener.watchers, path, events, false)

  override suspend fun watchRecursively(path: ProtocolPath, events: SendChannel<FsEvent>) =
    addWatcher(FleetBackendFsApiVirtualFileListener.recursiveWatchers, path, events, true)

  private fun addWatcher(watchers: ConcurrentHashMap<ProtocolPath, List<SendChannel<FsEvent>>>, path: ProtocolPath, events: SendChannel<FsEvent>, recursive: Boolean) {
    val request = LocalFileSystem.getInstance().addRootToWatch(path.toString(), recursive)
    watchers.merge(path, listOf(events)) { old, new -> old + new }
    events.invokeOnClose {
      watchers.computeIfPresent(path) { _, channels -> (channels - events).ifEmpty { null } }
      request?.let { LocalFileSystem.getInstance().removeWatchedRoot(it) }
    }
  }
}
