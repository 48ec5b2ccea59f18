/*
 * Serves the platform's local file system calls from remote fsd hosts: each platform path stands
 * for a FileAddress, and reads, writes, moves, creates and deletes become FsApi calls on the host
 * of that address through fsRpcCall. File objects are cached per platform path in a concurrent
 * map. Lookups fill that map, and the changing operations prune or update it inside
 * VirtualFileManager.applyChange together with the matching event. Plugged-in watchers report
 * dirty paths into a shared flow, and a coroutine launched at construction runs collectUpdates on
 * it. Input streams hand out content chunk by chunk as the host sends it.
 */
package fleet.backend.fs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.local.FileWatcherNotificationSink
import com.intellij.openapi.vfs.local.PluggableFileWatcher
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.unwrap
import fleet.api.fileAttributesOrNull
import fleet.api.child
import fleet.api.parent
import fleet.rpc.core.Blob
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The platform's file system ("file" protocol) over the hosts' fsds: a file's path is [toVirtualFilePath] of its
 * address, and every operation is a call to the FsApi of its host through [fsRpcCall] (recorded instead, during a
 * dry run). It takes the place of the local file system, which [FleetVirtualFileManager] removes.
 */
class FSDFileSystem : LocalFileSystem(), FsdBasedFileSystem {
  /**
   * One object per platform path. A cached entry is reused only while it is valid and of the same
   * kind (file or directory); otherwise it is replaced.
   */
  private val files = ConcurrentHashMap<String, FSDVirtualFile>()

  /** What the watchers report becomes an update of [updatesStateFlow]. */
  private val sink = object : FileWatcherNotificationSink {
    override fun notifyManualWatchRoots(watcher: PluggableFileWatcher, roots: Collection<String>) {}
    // Only a single dirty path leaves out what is under it. The directory, created-or-deleted and
    // recursive reports all set withChildren to true.
    override fun notifyDirtyPath(path: String) = update(path, false)
    override fun notifyDirtyDirectory(path: String) = update(path, true)
    override fun notifyPathCreatedOrDeleted(path: String) = update(path, true)
    override fun notifyDirtyPathRecursive(path: String) = update(path, true)

    private fun update(path: String, withChildren: Boolean) {
      // The flow has an extra buffer of Int.MAX_VALUE, so tryEmit does not suspend. Its Boolean
      // result is ignored.
      updatesStateFlow.tryEmit(Update(path, withChildren))
    }
  }

  /**
   * Each registered watcher is initialized with this sink once, when the file system is built. The
   * same list is handed to setWatchRoots whenever the watched roots change.
   */
  private val watchers: List<PluggableFileWatcher> =
    PluggableFileWatcher.EP_NAME.extensionList.onEach { it.initialize(ManagingFS.getInstance(), sink) }

  init {
    // Without an application no collector is launched.
    ApplicationManager.getApplication()?.coroutineScope?.launch { collectUpdates() }
  }

  /**
   * Any VirtualFile not made by this file system is rejected with an IOException.
   */
  private fun addressOf(file: VirtualFile): FileAddress =
    (file as? FSDVirtualFile)?.fileAddress ?: throw IOException("$file is not a file of a fsd")

  /**
   * Uses the IOException strategy for a missing fsd, so failures reach callers as exceptions.
   */
  private fun <T> call(file: VirtualFile, body: suspend kotlinx.coroutines.CoroutineScope.(fleet.api.FsApi) -> T): T =
    fsRpcCall(addressOf(file).hostId, MissingFsdStrategy.IOException, null, body)

  /** The file object of [address] (one per path), a directory or a file as [isDirectory] says. */
  private fun file(address: FileAddress, isDirectory: Boolean): FSDVirtualFile {
    // The parents are built first by recursion up to the address with no parent. For example, /a/b
    // asks for /a, and /a asks for the root; only the root directory holds this file system and
    // its address.
    val path = toVirtualFilePath(address)
    files[path]?.takeIf { it.isDirectory == isDirectory && it.isValid }?.let { return it }
    val parent = address.parent()?.let { file(it, true) }
    val file = when {
      parent == null -> FSDVirtualDirectory(null, address.path.name, this to address)
      isDirectory -> FSDVirtualDirectory(parent, address.path.name)
      else -> FSDVirtualFile(parent, address.path.name)
    }
    // Merging settles a race with another thread: if a valid entry of the same kind got in first,
    // that one is returned, so callers share it. The remap never yields null, so the !! holds.
    return files.merge(path, file) { old, new -> if (old.isDirectory == new.isDirectory && old.isValid) old else new }!!
  }

  /**
   * The host's read-only flag is inverted into the platform's writable flag.
   */
  fun convertAttributes(attributes: FileAttributes): com.intellij.openapi.util.io.FileAttributes =
    com.intellij.openapi.util.io.FileAttributes(attributes.isDirectory, attributes.isSpecial, attributes.isSymlink, attributes.isHidden,
                                                attributes.length, attributes.lastModified, !attributes.isReadonly)

  fun getAttributes(file: VirtualFile): com.intellij.openapi.util.io.FileAttributes? {
    val address = addressOf(file)
    // With the Null strategy, a missing fsd gives null the same way a missing file does.
    return fsRpcCall(address.hostId, MissingFsdStrategy.Null) { api -> api.fileAttributesOrNull(address.path) }?.let(::convertAttributes)
  }

  internal fun children(dir: FSDVirtualDirectory): Array<VirtualFile> {
    val address = addressOf(dir)
    val attributes = fsRpcCall(address.hostId, MissingFsdStrategy.Null) { api -> AttributesLister(address, HashMap(), this@FSDFileSystem)(api) }
    // A child whose attributes are null becomes a plain file. Sorting by name keeps the order the
    // same between calls, and a missing fsd gives an empty array.
    return attributes.orEmpty().map { (name, childAttributes) -> file(address.child(name), childAttributes?.isDirectory == true) }
      .sortedBy { it.name }.toTypedArray()
  }

  fun resolveSymLink(file: VirtualFile): String? {
    val address = addressOf(file)
    return fsRpcCall(address.hostId, MissingFsdStrategy.Null) { api -> resolveSymLink(api, address, file) }
  }

  fun contentsToByteArray(file: VirtualFile): ByteArray = call(file, readContentsLambda(addressOf(file)))

  /** The content streamed from the host: the reading starts at once, the stream takes the chunks as they come. */
  fun getInputStream(file: VirtualFile): InputStream {
    val address = addressOf(file)
    // The channel is unlimited, so the prefetch never waits on a slow reader.
    val chunks = Channel<RpcResult<Blob, IOError>>(Channel.UNLIMITED)
    call(file) { api -> getInputStreamPrefetch(api, address, chunks) }
    return object : InputStream() {
      private var chunk = ByteArray(0)
      private var offset = 0

      private fun next(): Boolean {
        // The loop skips empty chunks. Each receive blocks the reading thread until a chunk
        // arrives or the channel closes.
        while (offset >= chunk.size) {
          val result = runBlocking { chunks.receiveCatching() }
          if (result.isClosed) return false
          // The first getOrThrow rethrows the cause if the channel closed with an error; the
          // second unwraps the host's result.
          chunk = result.getOrThrow().getOrThrow().bytes
          offset = 0
        }
        return true
      }

      /**
       * The byte is masked to 0..255 so that a 0xFF byte is not read as -1, the end of the stream.
       */
      override fun read(): Int = if (next()) chunk[offset++].toInt() and 0xFF else -1

      override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!next()) return -1
        // A call never reads past the current chunk. For example, with a 10-byte chunk at offset 7
        // and len 8, three bytes are copied, and the rest comes on later calls.
        val count = minOf(len, chunk.size - offset)
        System.arraycopy(chunk, offset, b, off, count)
        offset += count
        return count
      }

      override fun close() {
        // Cancelling drops any buffered chunks, and later receives report a closed channel.
        chunks.cancel()
      }
    }
  }

  /** The content is written to the host when the stream is closed. */
  fun getOutputStream(file: VirtualFile): java.io.OutputStream = FsdOutputStream(ByteArrayOutputStream(), addressOf(file))

  fun loadFirstBytes(file: VirtualFile): ByteArray = FirstBytesLoader(file)()

  /**
   * Outside an application the change runs without any event. Otherwise the event and the change
   * are passed to applyChange.
   */
  private fun <T> change(event: VFileEvent, change: () -> T): T =
    ApplicationManager.getApplication()?.let { VirtualFileManager.getInstance().applyChange(listOf(event), change) } ?: change()

  override val isReadOnly: Boolean get() = false

  /**
   * The host is always asked, so refreshAndFindFileByPath is the same lookup. Paths that do not
   * parse, missing files and missing fsds all give null.
   */
  override fun findFileByPath(path: String): VirtualFile? {
    val address = FileAddress.fromVirtualFilePath(path) ?: return null
    val attributes = fsRpcCall(address.hostId, MissingFsdStrategy.Null) { api -> api.fileAttributesOrNull(address.path) } ?: return null
    return file(address, attributes.isDirectory)
  }

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  /**
   * Only the cache is read; the host is not called.
   */
  override fun findFileByPathIfCached(path: String): VirtualFile? = files[path]

  /**
   * Backslashes become '/', so that a Windows path matches the slash-separated platform paths.
   */
  override fun findFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString().replace('\\', '/'))

  override fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

  /**
   * Does nothing; updates arrive only through the watcher reports.
   */
  override fun refresh(asynchronous: Boolean) {}

  /**
   * After the base class records the root, every watcher gets the new set of roots.
   */
  override fun addRootToWatch(rootPath: String, watchRecursively: Boolean) =
    super.addRootToWatch(rootPath, watchRecursively).also { setWatchRoots(watchers) }

  override fun removeWatchedRoot(request: WatchRequest) {
    super.removeWatchedRoot(request)
    setWatchRoots(watchers)
  }

  override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
    change(VFileDeleteEvent(requestor, vFile)) {
      call(vFile) { api -> deleteFile(api, addressOf(vFile)) }
      // Removes the file's key and every cached key under it. The "/" suffix keeps a sibling such
      // as /a/bc when /a/b is deleted.
      files.keys.removeIf { it == vFile.path || it.startsWith(vFile.path + "/") }
      (vFile as? FSDVirtualFile)?.deleted = true
    }
  }

  override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) {
    change(VFileMoveEvent(requestor, vFile, newParent)) {
      call(vFile) { api -> MoveFileLambda(addressOf(vFile), addressOf(newParent), vFile)(api) }
      // The old path key is removed before the object takes its new parent, and only that one key
      // is removed.
      files.remove(vFile.path)
      (vFile as? FSDVirtualFile)?.moved(newParent, vFile.name)
    }
  }

  override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
    change(VFilePropertyChangeEvent(requestor, vFile, VirtualFile.PROP_NAME, vFile.name, newName)) {
      // A file without a parent fails here with a NullPointerException.
      call(vFile) { api -> renameFileAction(api, addressOf(vFile), addressOf(vFile.parent!!), newName) }
      files.remove(vFile.path)
      (vFile as? FSDVirtualFile)?.moved(vFile.parent, newName)
    }
  }

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile =
    change(VFileCreateEvent(requestor, vDir, fileName, false)) {
      // The created file is recorded through made.
      call(vDir) { api -> createChildFile(api, addressOf(vDir), fileName, vDir) }.also { made(vDir, it) }
    }

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile =
    change(VFileCreateEvent(requestor, vDir, dirName, true)) {
      // The directory object exists before the host call so the action can use it. During a dry
      // run it starts with an empty child list, and files made in it later are appended there by
      // made.
      val dir = FSDVirtualDirectory(vDir, dirName)
      if (CodeChangeGuard.dryRunSession.get() != null) dir.dryRunChildren = emptyList()
      call(vDir) { api -> CreateChildDirectoryAction(addressOf(vDir), dirName, dir)(api) }.also { made(vDir, it) }
    }

  /** Keeps a file made in [dir]; in a directory made by a dry run, as one of its children. */
  private fun made(dir: VirtualFile, file: FSDVirtualFile) {
    (dir as? FSDVirtualDirectory)?.dryRunChildren?.let { dir.dryRunChildren = it + file }
    // Overwrites any entry already cached at this path.
    files[file.path] = file
  }

  override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile =
    change(VFileCreateEvent(requestor, newParent, copyName, virtualFile.isDirectory)) {
      // Keeping the same name goes through CopyFileAction. A new name asks the host to copy
      // straight to newParent/copyName with OpenMode.Create.
      call(virtualFile) { api ->
        if (copyName == virtualFile.name) CopyFileAction(addressOf(virtualFile), addressOf(newParent), virtualFile)(api)
        else unwrap(api.copyFile(addressOf(virtualFile).path, addressOf(newParent).path.child(copyName), OpenMode.Create))
      }
      // The copy's file object comes from the cache, or is built with the same kind as the source.
      file(addressOf(newParent).child(copyName), virtualFile.isDirectory)
    }

  /** A change that a watcher reported: the platform path, and whether what is under it changed too. */
  data class Update(val path: String, val withChildren: Boolean)

  companion object {
    val logger: KLogger = KLoggers.logger(FSDFileSystem::class)

    /**
     * Uses the local file system's protocol, so lookups by that protocol reach this file system.
     */
    const val PROTOCOL: String = LocalFileSystem.PROTOCOL

    /** Every report is kept, in order, also one equal to the last. */
    val updatesStateFlow: MutableSharedFlow<Update?> = MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)
  }
}

/** Reloads the unchanged documents of the reported files from their hosts. */
internal val updatesCollector: FlowCollector<FSDFileSystem.Update?> = FlowCollector { update ->
  if (update == null) return@FlowCollector
  // With update /p/a and withChildren set, /p/a and /p/a/b.txt match but /p/ab does not. trimEnd
  // stops an update path that ends in '/' from producing a doubled separator.
  val dirty = { file: VirtualFile -> file.path == update.path || (update.withChildren && file.path.startsWith(update.path.trimEnd('/') + "/")) }
  (FileDocumentManager.getInstance() as? FileDocumentManagerBase)?.reloadFromDisk(dirty)
}

fun FSDVirtualFile.fileInfo(): FileInfo =
  FileInfo(name, this is FSDVirtualDirectory, toFileAttributes())

/**
 * Only the directory flag comes from the file. The other flags are false, and the length and
 * modification time are zero.
 */
internal fun FSDVirtualFile.toFileAttributes() =
  FileAttributes(
    this is FSDVirtualDirectory,
    false, false, false, false, false,
    0L, 0L,
  )
