package fleet.backend

import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.ModalityStateListener
import fleet.util.logging.KLoggers
import java.util.concurrent.atomic.AtomicLong

/** Logs write actions that hold the application's lock long enough to stall the backend's requests. */
object FleetWriteActionTracker : ApplicationListener {
  private val logger = KLoggers.logger(FleetWriteActionTracker::class)
  private const val LONG_WRITE_ACTION_MS = 1000L
  private val startedAt = ThreadLocal<Long>()
  val longWriteActions: AtomicLong = AtomicLong()

  override fun writeActionStarted(action: Any) {
    startedAt.set(System.currentTimeMillis())
  }

  override fun writeActionFinished(action: Any) {
    val start = startedAt.get() ?: return
    startedAt.remove()
    val duration = System.currentTimeMillis() - start
    if (duration >= LONG_WRITE_ACTION_MS) {
      longWriteActions.incrementAndGet()
      logger.warn { "Write action $action held the lock for $duration ms" }
    }
  }
}

/** Logs modal states: nobody can answer a modal dialog in the backend, so one shows up here. */
object FleetModalityListener : ModalityStateListener {
  private val logger = KLoggers.logger(FleetModalityListener::class)

  override fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any) {
    if (entering) logger.warn { "Entering a modal state for $modalEntity" } else logger.info { "Leaving the modal state of $modalEntity" }
  }
}
