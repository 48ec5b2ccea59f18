/*
 * Bridges the IDE's pluggable file-watcher interface to remote hosts: when watch roots change,
 * each newly added root on a non-local host gets a coroutine that subscribes to that host's watch
 * service and feeds events into a channel. A second coroutine drains that channel and reports each
 * event's path as dirty to the notification sink, skipping addresses in the ignored set. A shared
 * counter keeps isSettingRoots true while roots are being updated and until each remote watch is
 * set up. initialize must run first, because every path to the sink relies on it.
 */
package fleet.backend.fs

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.vfs.local.FileWatcherNotificationSink
import com.intellij.openapi.vfs.local.PluggableFileWatcher
import com.intellij.openapi.vfs.newvfs.ManagingFS
import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.HostId
import fleet.api.WatchApi
import fleet.backend.FleetBackend
import fleet.backend.workspace.FleetConnection
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.rpc.client.durable
import fleet.util.async.conflateReduce
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

private val logger = logger<FSDFileWatcher>()

open class FSDFileWatcher : PluggableFileWatcher() {

  // Pending root updates plus remote subscriptions whose watch is not set up yet
  private val mySettingRoots = AtomicInteger(0)

  // Assigned only in initialize; reading it earlier throws UninitializedPropertyAccessException.
  internal lateinit var notificationSink: FileWatcherNotificationSink

  // Keyed by the root string exactly as passed to setWatchRoots; holds one job per remote root.
  private val subscriptions: ConcurrentHashMap<String, Job> = ConcurrentHashMap()

  // Events for these addresses are dropped until allowFileAddress removes them.
  internal val ignored: MutableSet<FileAddress> = ConcurrentHashMap.newKeySet()

  @Volatile
  private var recursiveRoots: List<String> = emptyList()

  @Volatile
  private var flatRoots: List<String> = emptyList()

  override fun isOperational(): Boolean {
    return true
  }

  override fun initialize(managingFS: ManagingFS, notificationSink: FileWatcherNotificationSink) {
    this.notificationSink = notificationSink
  }

  override fun isSettingRoots(): Boolean {
    return mySettingRoots.get() > 0
  }

  // The counter wraps both updates so isSettingRoots reports true while they run. No manual roots
  // are ever reported.
  override fun setWatchRoots(recursive: List<String>, flat: List<String>) {
    mySettingRoots.incrementAndGet()
    val oldRecursiveRoots = this.recursiveRoots
    this.recursiveRoots = recursive
    updateRoots(oldRecursiveRoots, recursive, recursive = true)
    val oldFlatRoots = this.flatRoots
    this.flatRoots = flat
    updateRoots(oldFlatRoots, flat, recursive = false)
    notificationSink.notifyManualWatchRoots(this, emptySet())
    mySettingRoots.decrementAndGet()
  }

  private fun updateRoots(
    oldSystemDependentRoots: List<String>,
    newSystemDependentRoots: List<String>,
    recursive: Boolean,
  ) {
    // A root that is no longer listed has its job cancelled, but its map entry is left in place.
    oldSystemDependentRoots
      .minus(newSystemDependentRoots)
      .forEach { oldSystemDependentRoot -> subscriptions[oldSystemDependentRoot]?.cancel() }

    newSystemDependentRoots
      .minus(oldSystemDependentRoots)
      .forEach { newSystemDependentRoot ->

        FileAddress.fromSystemDependentFilePath(newSystemDependentRoot)
          ?.let { fileAddress ->
            val localFsd = FleetBackend.backendFsd
            // Roots on the local host, and paths for which fromSystemDependentFilePath returns
            // null, get no subscription.
            if (fileAddress.hostId != localFsd.hostId) {
              // Each remote subscription holds the counter until its watch is set up (or its job
              // ends first), so isSettingRoots stays true after setWatchRoots returns.
              mySettingRoots.incrementAndGet()
              val pending = AtomicBoolean(true)
              // settled can run twice, once after watch returns and once on job completion. The
              // flag lets only the first call decrement.
              val settled = { if (pending.getAndSet(false)) mySettingRoots.decrementAndGet() }
              val subscription = globalFleetConnection.launch { fleetConnection ->
                durable {
                  val events = Channel<FsEvent>()
                  launch { processEvents(fileAddress.hostId, events) }
                  watch(fleetConnection, fileAddress, recursive, events).also { settled() }
                }
              }.also { it.invokeOnCompletion { settled() } }
              // If a job for the same root already exists, it is replaced and cancelled.
              val previous = subscriptions.put(newSystemDependentRoot, subscription)
              previous?.cancel()
            }
          }
      }
  }

  internal open suspend fun watch(
    fleetConnection: FleetConnection,
    fileAddress: FileAddress,
    recursive: Boolean,
    sendChannel: SendChannel<FsEvent>,
  ): Boolean {
    // The return value is always true. Any failure reaches the caller only as an exception.
    val watchApi = fleetConnection.waitForServiceWithTimeout(WatchApi::class, fileAddress.hostId)
    if (recursive) {
      watchApi.watchRecursively(fileAddress.path, sendChannel)
    }
    else {
      watchApi.watch(fileAddress.path, sendChannel)
    }
    return true
  }

  internal suspend fun processEvents(
    hostId: HostId,
    receiveChannel: ReceiveChannel<FsEvent>,
  ) {
    // Each event is wrapped in a one-element list, and the reducer concatenates lists in arrival
    // order. If conflateReduce merges [a], [b] and [c] while the collector is busy, they arrive as
    // [a, b, c].
    receiveChannel.consumeAsFlow()
      .map { event -> listOf(event) }
      .conflateReduce { collected, next -> collected + next }
      .collect { events ->
        events.forEach { event ->
          val fileAddress = FileAddress(hostId, event.path)
          // Ignored addresses are skipped here, so no dirty notification is sent for them.
          if (isContentReloadAllowed(fileAddress)) {
            notificationSink.notifyDirtyPath(fileAddress.toVirtualFilePath())
          }
        }
      }
  }

  // Only the cached root lists are reset; jobs in subscriptions are not touched here.
  override fun dispose() {
    flatRoots = emptyList()
    recursiveRoots = emptyList()
  }

  fun isContentReloadAllowed(fileAddress: FileAddress): Boolean {
    return ignored.contains(fileAddress).not()
  }

  fun ignoreFileAddress(fileAddress: FileAddress) {
    logger.debug("Ignoring address $fileAddress in watcher")
    ignored.add(fileAddress)
  }

  // Marking the path dirty after un-ignoring lets a refresh pick up changes whose events were
  // dropped while it was ignored.
  fun allowFileAddress(fileAddress: FileAddress) {
    logger.debug("Allowing address $fileAddress in watcher")
    ignored.remove(fileAddress)
    val toRefresh = fileAddress.toVirtualFilePath()
    notificationSink.notifyDirtyPath(toRefresh)
  }

  // This watcher is driven through initialize and setWatchRoots, not through startup and shutdown.
  override fun startup() {
    throw UnsupportedOperationException()
  }

  override fun shutdown() {
    throw UnsupportedOperationException()
  }

  companion object {
    /**
     * Returns the first registered extension of this type. first throws NoSuchElementException
     * when none is registered.
     */
    val instance: FSDFileWatcher
      get() = PluggableFileWatcher.EP_NAME.extensions.first { it is FSDFileWatcher } as FSDFileWatcher

    @JvmName("instanceOfWatcher")
    fun getInstance(): FSDFileWatcher = instance
  }

}
