package fleet.backend.fs

import fleet.api.FsEvent
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.SendChannel

/**
 * The WatchApi of the backend's own host: each watch adds its channel to the watchers of
 * [FleetBackendFsApiVirtualFileListener], which sends it the changes of the platform's files; closing the channel
 * ends the watch.
 */
class FleetBackendWatchApi : WatchApi {
  override suspend fun watch(path: ProtocolPath, events: SendChannel<FsEvent>) =
    addWatcher(FleetBackendFsApiVirtualFileListener.watchers, path, events)

  override suspend fun watchRecursively(path: ProtocolPath, events: SendChannel<FsEvent>) =
    addWatcher(FleetBackendFsApiVirtualFileListener.recursiveWatchers, path, events)

  private fun addWatcher(watchers: ConcurrentHashMap<ProtocolPath, List<SendChannel<FsEvent>>>, path: ProtocolPath, events: SendChannel<FsEvent>) {
    watchers.merge(path, listOf(events)) { old, new -> old + new }
    events.invokeOnClose {
      watchers.computeIfPresent(path) { _, channels -> (channels - events).ifEmpty { null } }
    }
  }
}
