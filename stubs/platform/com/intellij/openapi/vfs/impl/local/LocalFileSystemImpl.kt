// Stands in for the IDE platform: the local disk as a virtual file system, over java.nio: one file object per path, read from the
// disk each time it is asked.
package com.intellij.openapi.vfs.impl.local

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.local.FileWatcherNotificationSink
import com.intellij.openapi.vfs.local.PluggableFileWatcher
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory

class LocalFileSystemImpl : LocalFileSystem() {
  private val files = ConcurrentHashMap<Path, LocalFile>()

  /** What a watcher reports reloads the unchanged documents of the files at (or under) those paths from the disk. */
  private val sink = object : FileWatcherNotificationSink {
    override fun notifyManualWatchRoots(watcher: PluggableFileWatcher, roots: Collection<String>) {}

    // Each report reloads the documents at once; in the platform a report only marks the paths
    // dirty for the next refresh to pick up.
    override fun notifyDirtyPath(path: String) = reload { it == path }

    override fun notifyDirtyDirectory(path: String) = reload { it == path || it.substringBeforeLast('/') == path }

    override fun notifyPathCreatedOrDeleted(path: String) = notifyDirtyPath(path)

    override fun notifyDirtyPathRecursive(path: String) = reload { it == path || it.startsWith("$path/") }

    private fun reload(dirty: (String) -> Boolean) =
      (FileDocumentManager.getInstance() as? FileDocumentManagerBase)?.reloadFromDisk { dirty(it.path) } ?: Unit
  }

  private val watchers: List<PluggableFileWatcher> =
    PluggableFileWatcher.EP_NAME.extensionList.onEach { it.initialize(ManagingFS.getInstance(), sink) }

  override fun addRootToWatch(rootPath: String, watchRecursively: Boolean) =
    super.addRootToWatch(rootPath, watchRecursively).also { setWatchRoots(watchers) }

  override fun removeWatchedRoot(request: WatchRequest) {
    super.removeWatchedRoot(request)
    setWatchRoots(watchers)
  }

  private inner class LocalFile(var nioPath: Path) : VirtualFile() {
    override val name: String get() = nioPath.fileName?.toString() ?: nioPath.toString()
    override val fileSystem: VirtualFileSystem get() = this@LocalFileSystemImpl
    override val path: String get() = nioPath.toString().replace('\\', '/')
    override val isWritable: Boolean get() = Files.isWritable(nioPath)
    override val isDirectory: Boolean get() = nioPath.isDirectory()
    override val isValid: Boolean get() = Files.exists(nioPath)
    override val parent: VirtualFile? get() = nioPath.parent?.let { file(it) }
    override val children: Array<VirtualFile>
      get() = if (!isDirectory) emptyArray() else Files.list(nioPath).use { s -> s.sorted().map { file(it) as VirtualFile }.toList() }.toTypedArray()
    override val timeStamp: Long get() = if (isValid) Files.getLastModifiedTime(nioPath).toMillis() else -1
    override val length: Long get() = if (isValid) Files.size(nioPath) else 0
    override val inputStream: InputStream get() = Files.newInputStream(nioPath)
    override val isInLocalFileSystem: Boolean get() = true

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
      object : ByteArrayOutputStream() {
        override fun close() {
          change(VFileContentChangeEvent(requestor, this@LocalFile)) { Files.write(nioPath, toByteArray()) }
        }
      }

    /**
     * The callback runs at once on the calling thread, even when asynchronous is true; the
     * platform runs it only after the refresh has finished.
     */
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
      postRunnable?.run()
    }

    override fun findChild(name: String): VirtualFile? = nioPath.resolve(name).takeIf { Files.exists(it) }?.let { file(it) }

    override fun toNioPath(): Path = nioPath
  }

  private fun file(path: Path): LocalFile = files.computeIfAbsent(path.toAbsolutePath().normalize()) { LocalFile(it) }

  private fun nio(file: VirtualFile): Path = (file as? LocalFile)?.nioPath ?: throw IOException("$file is not on the local disk")

  override fun findFileByNioFile(file: Path): VirtualFile? = file(file).takeIf { it.isValid }

  override fun findFileByPathIfCached(path: String): VirtualFile? = files[Paths.get(path).toAbsolutePath().normalize()]

  override fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  /**
   * Does nothing here; in the platform, refresh is what brings changes made outside the IDE into
   * its file tree.
   */
  override fun refresh(asynchronous: Boolean) {}

  private fun <T> change(event: VFileEvent, change: () -> T): T = VirtualFileManager.getInstance().applyChange(listOf(event), change)

  override fun deleteFile(requestor: Any?, vFile: VirtualFile) = change(VFileDeleteEvent(requestor, vFile)) {
    val root = nio(vFile)
    if (root.isDirectory()) Files.walk(root).use { s -> s.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    else Files.delete(root)
  }

  override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) = change(VFileMoveEvent(requestor, vFile, newParent)) {
    relocate(vFile, nio(newParent).resolve(vFile.name))
  }

  override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) =
    change(VFilePropertyChangeEvent(requestor, vFile, VirtualFile.PROP_NAME, vFile.name, newName)) {
      relocate(vFile, nio(vFile).resolveSibling(newName))
    }

  /** Moves the file on disk; the file object stays the same and takes the new path. */
  private fun relocate(vFile: VirtualFile, target: Path) {
    val file = vFile as LocalFile
    Files.move(file.nioPath, target)
    files.remove(file.nioPath)
    file.nioPath = target.toAbsolutePath().normalize()
    files[file.nioPath] = file
  }

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile =
    change(VFileCreateEvent(requestor, vDir, fileName, false)) { file(Files.createFile(nio(vDir).resolve(fileName))) }

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile =
    change(VFileCreateEvent(requestor, vDir, dirName, true)) { file(Files.createDirectory(nio(vDir).resolve(dirName))) }

  override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile =
    change(VFileCopyEvent(requestor, virtualFile, newParent, copyName)) {
      file(Files.copy(nio(virtualFile), nio(newParent).resolve(copyName), StandardCopyOption.COPY_ATTRIBUTES))
    }
}
