// Stands in for the IDE platform: the file system of the local disk. The roots it is asked to watch are watched on the disk (by
// the JDK's watch service, as the platform's native watcher does), and what changes there becomes its events.
package com.intellij.openapi.vfs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.vfs.local.PluggableFileWatcher
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

abstract class LocalFileSystem : VirtualFileSystem() {
  override val protocol: String get() = PROTOCOL

  /** The watched folders by their keys, and whether their new subfolders are watched too. */
  private val watched = ConcurrentHashMap<WatchKey, Pair<Path, Boolean>>()

  private val watchService: WatchService by lazy {
    FileSystems.getDefault().newWatchService().also { service -> thread(isDaemon = true, name = "Local file watcher") { refresh(service) } }
  }

  abstract fun findFileByNioFile(file: Path): VirtualFile?

  abstract fun refreshAndFindFileByNioFile(file: Path): VirtualFile?

  /** A root that [addRootToWatch] watches until it is handed to [removeWatchedRoot]. */
  class WatchRequest(val rootPath: String, val isToWatchRecursively: Boolean)

  /** The roots watched, one entry a request. */
  protected val watchRequests = CopyOnWriteArrayList<WatchRequest>()

  /** Watches [rootPath] on the disk (a folder with its subfolders when [watchRecursively]; a file in its folder); a file system also asks its file watchers. */
  open fun addRootToWatch(rootPath: String, watchRecursively: Boolean): WatchRequest? {
    if (watchRequests.none { it.rootPath == rootPath && it.isToWatchRecursively == watchRecursively }) watch(Paths.get(rootPath), watchRecursively)
    return WatchRequest(rootPath, watchRecursively).also { watchRequests.add(it) }
  }

  /** Ends [request]: the folders that no other request covers are no longer watched on the disk. */
  open fun removeWatchedRoot(request: WatchRequest) {
    if (!watchRequests.remove(request)) return
    watched.entries.removeIf { (key, dir) -> watchRequests.none { it.covers(dir.first) }.also { if (it) key.cancel() } }
  }

  private fun WatchRequest.covers(dir: Path): Boolean {
    val root = Paths.get(rootPath)
    return dir == root || dir == root.parent && !Files.isDirectory(root) || isToWatchRecursively && dir.startsWith(root)
  }

  /** Hands the requests' roots, recursive and flat, to [watchers]. */
  protected fun setWatchRoots(watchers: List<PluggableFileWatcher>) {
    val (recursive, flat) = watchRequests.partition { it.isToWatchRecursively }
    watchers.filter { it.isOperational() }.forEach { watcher -> watcher.setWatchRoots(recursive.map { it.rootPath }.distinct(), flat.map { it.rootPath }.distinct()) }
  }

  /** The file object that the file system already has for [path] (so a file deleted on the disk can be told of), else null. */
  open fun findFileByPathIfCached(path: String): VirtualFile? = null

  private fun watch(root: Path, recursive: Boolean) {
    if (!Files.isDirectory(root)) return root.parent?.takeIf(Files::isDirectory)?.let { watch(it, false) } ?: Unit
    Files.walk(root, if (recursive) Int.MAX_VALUE else 0).use { dirs ->
      dirs.filter(Files::isDirectory).forEach { watched[it.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it to recursive }
    }
  }

  /** Turns what the disk reports into this file system's events (a file created, deleted or changed), and reloads the changed files' documents. */
  private fun refresh(service: WatchService) {
    while (true) {
      val key = service.take()
      val (dir, recursive) = watched[key] ?: continue
      val changes = key.pollEvents().filter { it.kind() != OVERFLOW }.map { it.kind() to dir.resolve(it.context() as Path) }
      key.reset()
      runCatching {
        val events = changes.mapNotNull { (kind, path) ->
          when (kind) {
            ENTRY_CREATE -> findFileByNioFile(dir)?.let { VFileCreateEvent(null, it, path.fileName.toString(), Files.isDirectory(path)) }
              .also { if (recursive) watch(path, true) }
            ENTRY_DELETE -> findFileByPathIfCached(path.toString().replace('\\', '/'))?.let { VFileDeleteEvent(null, it) }
            else -> findFileByNioFile(path)?.takeIf { !it.isDirectory }?.let { VFileContentChangeEvent(null, it) }
          }
        }
        if (events.isNotEmpty()) VirtualFileManager.getInstance().applyChange(events) {}
        val changed = events.filterIsInstance<VFileContentChangeEvent>().map { it.file }
        (FileDocumentManager.getInstance() as? FileDocumentManagerBase)?.reloadFromDisk { it in changed }
      }.onFailure { Logger.getInstance(LocalFileSystem::class.java).warn("Cannot refresh $dir", it) }
    }
  }

  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = refreshAndFindFileByNioFile(file.toPath())

  companion object {
    const val PROTOCOL = "file"

    @JvmStatic
    fun getInstance(): LocalFileSystem = VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as LocalFileSystem
  }
}
