/*
 * Mirrors IntelliJ background tasks into a list of BackendProgress snapshots that is published
 * through a state flow. beforeTaskStart and afterTaskFinished keep two concurrent maps, task to
 * FleetBackendTask and progress id to indicator, and raise the changed flag. runProgressMonitor
 * polls every 100 ms and rebuilds the list from those maps. A separate detector loop sets
 * deadlockDetected, which makes the monitor publish one placeholder instead. Cancel, pause and
 * resume find the indicator by its id and act on it or on its suspender.
 */
package fleet.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManagerListener
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.impl.ProgressSuspender
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.backend.build.BackendBuildProgressListener
import fleet.backend.workspace.connectionChangeAware
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.util.UID
import fleet.util.lifetimes.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

@Service
object FleetProgressManagerListener : ProgressManagerListener {
  private val currentTasks: ConcurrentHashMap<Task, FleetBackendTask> = ConcurrentHashMap()
  private val indicators: ConcurrentHashMap<BackendProgressId, ProgressIndicator> = ConcurrentHashMap()
  /**
   * Starts as true, so the first poll publishes even an empty list.
   */
  val changed: AtomicBoolean = AtomicBoolean(true)
  val deadlockDetected: AtomicBoolean = AtomicBoolean(false)

  /**
   * The id is fixed, so the placeholder keeps the same identity across polls.
   */
  private val deadlockProgressId: BackendProgressId = BackendProgressId(UID.random())

  private val activeProgresses: MutableStateFlow<List<BackendProgress>> = MutableStateFlow(emptyList())

  init {
    // re-publish the progresses after the connection changes
    connectionChangeAware(Lifetime.Eternal) { changed.set(true) }
  }

  fun getActiveProgresses(): MutableStateFlow<List<BackendProgress>> =
    activeProgresses

  suspend fun runProgressMonitor(): Unit {
    while (true) {
      delay(100)
      // getAndSet clears the flag. While any task is live, the list is rebuilt on every tick
      // anyway, because indicator text and fraction change without raising the flag.
      if (changed.getAndSet(false) || currentTasks.isNotEmpty()) {
        if (deadlockDetected.get()) {
          // while the IDE does not respond, only a placeholder progress is shown
          activeProgresses.emit(listOf(
            BackendProgress(
              deadlockProgressId,
              message = "",
              title = "Waiting for IntelliJ",
              details = "",
              state = BackendProgressState.RUNNING,
              canBePaused = false,
              cancellable = false,
              fraction = null,
            )))
        } else {
          // Oldest tasks come first. A task whose indicator is not registered yet, or has already
          // been removed, is dropped from this snapshot.
          activeProgresses.emit(
            currentTasks
              .entries
              .sortedBy { it.value.createdAt }
              .mapNotNull { (task, fleetBackendTask) ->
                val indicator =
                  indicators[fleetBackendTask.id] ?: return@mapNotNull null
                val progress =
                  if (indicator.isIndeterminate) null else indicator.fraction

                progress?.also { p ->
                  val rounded = p.roundToInt()

                  // Rounding accepts values from -0.5 up to just under 1.5: 1.4 rounds to 1 and
                  // passes, 1.5 rounds to 2 and is logged. The value is only logged here, and it
                  // is clamped further down.
                  if (rounded !in (0 until 2)) {
                    FleetBackend.logger.error { "Invalid progress fraction value [$p] in progress [${indicator.text}/${task.title}/${indicator.text2}]" }
                  }
                }

                val suspender = ProgressSuspender.getSuspender(indicator)

                val isSuspended =
                  suspender?.isSuspended ?: false

                // Paused takes precedence over stopping.
                val state =
                  when {
                    isSuspended ->
                      BackendProgressState.PAUSED
                    // cancelled or no longer running, but the task has not finished yet
                    indicator is ProgressIndicatorEx && indicator.wasStarted() && (indicator.isCanceled || !indicator.isRunning) && !indicator.isFinished(task) ->
                      BackendProgressState.STOPPING
                    else ->
                      BackendProgressState.RUNNING
                  }

                BackendProgress(
                  id = fleetBackendTask.id,
                  message = indicator.text ?: "",
                  title = task.title,
                  details = when (state) {
                    BackendProgressState.RUNNING -> indicator.text2 ?: ""
                    // isSuspended is read again because the task may have resumed since the check
                    // above. Without suspended text, "Paused" is shown.
                    BackendProgressState.PAUSED -> suspender?.suspendedText?.takeIf { suspender.isSuspended } ?: "Paused"
                    BackendProgressState.STOPPING -> "Stopping"
                  },
                  state = state,
                  canBePaused = suspender != null,
                  cancellable = task.isCancellable,
                  fraction = if (indicator.isIndeterminate) null else indicator.fraction.coerceIn(0.0, 1.0),
                  progressOutputId = BackendBuildProgressListener.findProgressOutputId(fleetBackendTask.intellijTaskId),
                )
              })
        }
      }
    }
  }

  fun launchDeadlockDetector(): Job =
    globalFleetConnection.launch {
      while (true) {
        delay(500)
        // Every 500 ms an empty task is sent to the pooled executor, and the loop waits up to 250
        // ms for it. runInterruptible lets the timeout interrupt the blocking get, and a null
        // outcome marks a deadlock.
        val outcome = withTimeoutOrNull(250) {
          runInterruptible(Dispatchers.Default) {
            ApplicationManager.getApplication().executeOnPooledThread<Unit> { }.get()
          }
        }
        deadlockDetected.set(outcome == null)
      }
    }.also {
      // When the job ends, the flag is cleared so the monitor does not stay stuck on the
      // placeholder.
      it.invokeOnCompletion {
        deadlockDetected.set(false)
      }
    }

  /**
   * Unknown or already finished ids are ignored.
   */
  fun cancelProgress(progressId: BackendProgressId) {
    val indicator = indicators[progressId] ?: return
    indicator.cancel()
  }

  fun pauseProgress(progressId: BackendProgressId) {
    val indicator = indicators[progressId] ?: return
    // Tasks that have no suspender cannot be paused, and the request is dropped.
    val suspender = ProgressSuspender.getSuspender(indicator) ?: return
    suspender.suspendProcess(null)
  }

  fun resumeProgress(progressId: BackendProgressId) {
    val indicator = indicators[progressId] ?: return
    val suspender = ProgressSuspender.getSuspender(indicator) ?: return
    suspender.resumeProcess()
  }

  override fun beforeTaskStart(task: Task, indicator: ProgressIndicator) {
    val id = BackendProgressId(UID.random())
    currentTasks[task] = FleetBackendTask(
      id = id,
      intellijTaskId = IntellijTaskId(task.id),
      createdAt = System.currentTimeMillis(),
    )
    // The indicator is registered after the task entry, and the monitor skips the task until this
    // line runs.
    indicators[id] = indicator
    changed.set(true)
  }

  override fun afterTaskFinished(task: Task) {
    // Both map entries are removed. changed is set even for a task that was never tracked.
    val id = currentTasks.remove(task)?.id
    if (id != null) indicators.remove(id)
    changed.set(true)
  }
}
