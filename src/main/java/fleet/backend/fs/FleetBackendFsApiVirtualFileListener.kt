/*
 * Turns VFS change events into FsEvent values and delivers them to subscriber channels keyed by
 * path. prepareChange builds the event list up front, and the returned applier sends it once
 * afterVfsChange runs. Two shared maps hold the subscribers: exact-path watchers, and recursive
 * watchers that also see events under their path. Delivery uses trySend, so a full or closed
 * channel drops the event instead of blocking the VFS.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent

import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.ProtocolPath

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.channels.SendChannel

internal class FleetBackendFsApiVirtualFileListener : AsyncFileListener {
  override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier {
    val reportedFsEvents = buildList {
      for (event in events) {
        when (event) {
          is VFileDeleteEvent -> {
            // Files without an address produce no event.
            fileAddress(event.file)?.let { add(FsEvent.Removed(it.path)) }
          }
          is VFileCopyEvent -> {
            // A copy is reported on the new file's path under the target directory, flagged with
            // the copied file's isDirectory.
            fileAddress(event.newParent)?.let { add(FsEvent.Changed(it.path.child(event.newChildName), event.file.isDirectory)) }
          }
          is VFileMoveEvent -> {
            // A move becomes a Removed at the old location plus a Changed at the new one, each
            // dropped independently if its parent has no address.
            fileAddress(event.oldParent)?.let { add(FsEvent.Removed(it.path.child(event.file.name))) }
            fileAddress(event.newParent)?.let { add(FsEvent.Changed(it.path.child(event.file.name), event.file.isDirectory)) }
          }
          is VFileCreateEvent -> {
            // The address comes from the event's path string rather than from a VirtualFile.
            val address = FileAddress.fromVirtualFilePath(event.path)
            if (address != null) {
              add(FsEvent.Changed(address.path, event.isDirectory))
            }
          }
          else -> {
            // Every other event kind is reported as Changed on the file's own path.
            val file = event.file!!
            fileAddress(file)?.let { add(FsEvent.Changed(it.path, file.isDirectory)) }
          }
        }
      }
    }
    return object : AsyncFileListener.ChangeApplier {
      override fun afterVfsChange() {
        for (fsEvent in reportedFsEvents) {
          val path = fsEvent.path
          watchers[path]?.forEach { it.trySend(fsEvent) }
          // recursive watchers of the path itself and of every ancestor are notified
          var currentPath: ProtocolPath? = path
          // The walk ends when parent() returns null, so an event on a/b reaches recursive
          // watchers of a/b and then of a.
          while (currentPath != null) {
            recursiveWatchers[currentPath]?.forEach { it.trySend(fsEvent) }
            currentPath = currentPath.parent()
          }
        }
      }
    }
  }

  companion object {
    /**
     * A path absent from the map has no subscribers.
     */
    internal val watchers = ConcurrentHashMap<ProtocolPath, List<SendChannel<FsEvent>>>()
    internal val recursiveWatchers = ConcurrentHashMap<ProtocolPath, List<SendChannel<FsEvent>>>()
  }
}
