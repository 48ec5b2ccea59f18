package fleet.backend.fs

import fleet.api.FsEvent
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector

/** Marks the cached copy of a library dirty when its file changes on its host, so the next request checks its hash. */
@OptIn(ExperimentalCoroutinesApi::class)
internal class LibraryEventCollector(private val owner: FleetLibrariesCache.LibReference) : FlowCollector<FsEvent> {
  override suspend fun emit(value: FsEvent) {
    owner.dirty.set(true)
  }
}
