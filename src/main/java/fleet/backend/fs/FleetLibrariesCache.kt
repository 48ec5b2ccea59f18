/*
 * Keeps local copies of library roots that live on remote file system hosts, and persists them as
 * application state. A lookup by fsd path goes through a concurrent map to a LibReference. If the
 * library's host is the backend itself, the reference returns the file's own path. Otherwise it
 * reuses the last download unless that file is gone or the remote hash has changed, and in that
 * case it starts a new download into a uniquely named file under librariesPath. When state is
 * loaded, files in that directory that no reference records as a successful download are deleted.
 */
package fleet.backend.fs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.PathUtil
import com.intellij.util.io.exists
import com.intellij.util.text.UniqueNameGenerator
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XMap
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.unwrap
import fleet.backend.workspace.EmptyTopology
import fleet.backend.workspace.connectionChangeAware
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.backend.workspace.runBlocking
import fleet.rpc.core.Blob
import fleet.util.lifetimes.Lifetime
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@State(name = "FleetProjectLibraries",
       storages = [Storage("fleet-cached-libs-2.xml"), Storage(value = "fleet-cached-libs.xml", deprecated = true)])
@ExperimentalCoroutinesApi
class FleetLibrariesCache : PersistentStateComponent<FleetLibrariesCache> {
  @ExperimentalCoroutinesApi
  class LibReference {
    /**
     * Holds the download in progress or already finished. Each downloadAsync call replaces it, and
     * after a restart it is seeded from lastSuccessfulDownload.
     */
    @Volatile private var localPath: Deferred<Path>? = null
    /**
     * Cleared before each new download, so until that download finishes, cleanupUnusedLibraries
     * treats the old file as unused.
     */
    @Attribute("path") @Volatile var lastSuccessfulDownload: String? = null
      private set
    @Attribute("fsd-path") var virtualFilePath: String? = null
      get

    internal val fileAddress: FileAddress get() = checkNotNull(FileAddress.fromVirtualFilePath(virtualFilePath)) {
      "Lib root is not on fsd: $virtualFilePath"
    }

    /**
     * The last remote hash seen, stored as Base64. It is compared with a freshly fetched hash to
     * decide whether the local copy is stale.
     */
    @Attribute(value = "hash", converter = HashConverter::class) @Volatile private var hash: Blob? = null
    /**
     * Starts true so that the first reuse of a persisted copy checks the remote hash. The watcher
     * sets it again after each connection change.
     */
    internal val dirty = AtomicBoolean(true)
    internal val watcherAttached = AtomicBoolean(false)

    private fun attachWatcher() {
      // The compareAndSet registers the watcher at most once per reference.
      if (!watcherAttached.compareAndSet(false, true)) return

      // On each connection change to a non-empty topology, this waits for the library host's FsApi
      // service and then marks the reference dirty, so the next lookup rechecks the hash.
      connectionChangeAware(Lifetime.Eternal) { connection ->
        if (connection.topology == EmptyTopology) return@connectionChangeAware
        connection.launch { c ->
          c.waitForServiceWithTimeout(FsApi::class, fileAddress.hostId)
          dirty.set(true)
        }
      }
    }

    internal fun downloadFinished(path: Path) {
      val pathString = path.toString()
      synchronized(this) {
        lastSuccessfulDownload = pathString
      }
    }

    fun getOrCreatePathAsync(): Deferred<Path> {
      attachWatcher()

      val hostId = fileAddress.hostId
      // On the backend's own host the file can be read in place, so there is no copy, hash check
      // or download.
      if (hostId == globalFleetConnection.backendHostId) return CompletableDeferred(fileAddress.path.toNio())
      synchronized(this) {
        var path = localPath
        // After a restart localPath is null, so it is rebuilt as an already completed value from
        // the persisted download path.
        if (path == null && lastSuccessfulDownload != null) {
          path = CompletableDeferred(Paths.get(lastSuccessfulDownload!!))
          localPath = path
        }
        // The current path is reused only while its download is pending, or when it completed
        // without error and the file still exists. A failed download or a deleted file falls
        // through to a fresh download.
        if (path != null && (!path.isCompleted || (path.getCompletionExceptionOrNull() == null && path.getCompleted().exists()))) {
          if (!dirty.compareAndSet(true, false)) return path
          val hash = globalFleetConnection.runBlocking { topology ->
            topology.waitForServiceWithTimeout(FsApi::class, fileAddress.hostId).fileHash(
              fileAddress.path).getOrNull()
          }
          // A failed hash fetch (null) keeps the existing copy, and so does an unchanged hash.
          // Only a different hash triggers a re-download.
          if (hash == null || hash == this.hash) return path
          lastSuccessfulDownload = null
          this.hash = hash
          return downloadAsync()
        }
        dirty.set(false)
        lastSuccessfulDownload = null
        // Unlike the check above, unwrap makes a failed hash fetch throw here instead of
        // downloading without a hash.
        this.hash = globalFleetConnection.runBlocking { topology ->
          topology.waitForServiceWithTimeout(FsApi::class,
                                             fileAddress.hostId).fileHash(fileAddress.path).unwrap()
        }
        return downloadAsync()
      }
    }

    /**
     * The name without extension is sanitized, and generated variants of it are tried in turn.
     * Files.createFile fails if the file already exists, so the loop only returns a name it
     * created itself.
     */
    internal fun generateLocalPath(fileName: String): Path {
      val cn = FileUtil.sanitizeFileName(FileUtil.getNameWithoutExtension(fileName))
      val ce = PathUtil.getFileExtension(fileName)
      val generator = UniqueNameGenerator()
      var res: Path
      do {
        var uniqueName = generator.generateUniqueName(cn, "", "", "___", "")
        uniqueName = FileUtil.sanitizeFileName(uniqueName)
        val extension = if (ce == null) "" else "." + ce
        res = librariesPath.resolve(uniqueName + extension)
        Files.createDirectories(librariesPath)
        try {
          Files.createFile(res)
          return res
        }
        catch (ignore: FileAlreadyExistsException) {
          // try the next generated name
        }
      }
      while (true)
    }

    private fun downloadAsync(): Deferred<Path> {
      val path = fileAddress.path
      require(path != null) { "Cannot create super root" }
      val oldPath = localPath
      // The previous download is cancelled and joined before the new one takes a permit, so two
      // downloads for one reference never run at the same time.
      oldPath?.cancel()
      return globalFleetConnection.getScope().async(Dispatchers.Unconfined) {
        oldPath?.join()
        // The application-wide semaphore limits concurrent downloads across all references.
        getInstance().downloadSemaphore.withPermit {
          val targetPath = generateLocalPath(path.toNio().fileName.toString())
          withContext(Dispatchers.IO) {
            download(fileAddress, targetPath, EmptyProgressIndicator())
          }
          // The path is recorded only after the bytes are written, so a failed download never
          // becomes lastSuccessfulDownload.
          downloadFinished(targetPath)
          targetPath
        }
      }.also { localPath = it }
    }

    companion object {
      /**
       * Truncates or creates the target file and streams the remote content into it through a
       * blocking call. downloadAsync therefore runs it on Dispatchers.IO.
       */
      internal fun download(sourceAddress: FileAddress, targetPath: Path, indicator: ProgressIndicator) {
        Channels.newOutputStream(
          FileChannel.open(targetPath,
                                      StandardOpenOption.CREATE,
                                      StandardOpenOption.TRUNCATE_EXISTING,
                                      StandardOpenOption.WRITE)).use { os ->
          indicator.isIndeterminate = false
          globalFleetConnection.runBlocking { topology ->
            with(LibraryDownload(sourceAddress, os, indicator)) { download(topology) }
          }
        }
      }
    }
  }

  /**
   * Serialized map from fsd path to its reference, and the single source of the paths that cleanup
   * keeps.
   */
  @XMap(propertyElementName = "fsd-path-to-reference")
  private val fsdPathToReference: MutableMap<String, LibReference> = ConcurrentHashMap()

  private class HashConverter : Converter<Blob?>() {
    override fun toString(value: Blob): String = Base64.getEncoder().encodeToString(value.bytes)

    // Invalid Base64 yields a null hash, so any non-null remote hash then counts as changed and
    // causes a re-download.
    override fun fromString(value: String): Blob? {
      try {
        return Blob(Base64.getDecoder().decode(value))
      }
      catch (e: IllegalArgumentException) {
        log.warn(e.toString())
        return null
      }
    }
  }

  companion object {
    private fun getInstance(): FleetLibrariesCache {
      return ApplicationManager.getApplication().getService(FleetLibrariesCache::class.java)
    }

    fun getLocalLibraryPathAsync(fsdPath: String): Deferred<Path> {
      return getInstance().getLibraryReference(fsdPath).getOrCreatePathAsync()
    }

    internal val log: KLogger = KLoggers.logger(FleetLibrariesCache::class)

    private val librariesPath: Path by lazy {
      LibrariesPathProvider()
    }
  }

  private val downloadSemaphore = Semaphore(16)

  /**
   * computeIfAbsent yields one shared reference per fsd path, even under concurrent lookups.
   */
  private fun getLibraryReference(fsdPath: String): LibReference = fsdPathToReference.computeIfAbsent(fsdPath) { path ->
    LibReference().also { it.virtualFilePath = path }
  }

  override fun getState(): FleetLibrariesCache = this

  override fun loadState(state: FleetLibrariesCache) {
    // Loaded references are merged into the current map. Entries already present under other keys
    // remain.
    fsdPathToReference.putAll(state.fsdPathToReference)
    cleanupUnusedLibraries()
  }

  override fun noStateLoaded() {
    cleanupUnusedLibraries()
  }

  /**
   * Compares each entry of librariesPath against every reference's lastSuccessfulDownload, so
   * leftovers from interrupted or superseded downloads are removed.
   */
  private fun cleanupUnusedLibraries() {
    val references: Collection<LibReference> = fsdPathToReference.values
    if (!librariesPath.exists()) return
    Files.list(librariesPath).use { stream ->
      stream.forEach {
        deleteIfUnused(references, it)
      }
    }
  }

  private fun deleteIfUnused(references: Collection<LibReference>, path: Path) {
    val pathStr = path.toString()
    // The match is an exact string comparison with the value downloadFinished stored, which is
    // also built from librariesPath.resolve.
    val isUnused = references.none { it.lastSuccessfulDownload == pathStr }
    if (isUnused) {
      Files.delete(path)
    }
  }
}
