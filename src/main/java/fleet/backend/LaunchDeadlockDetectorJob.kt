package fleet.backend

import fleet.backend.workspace.FleetConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Sets the deadlock flags after five seconds unless the job is cancelled first.
 */
private class LaunchDeadlockDetectorJob : suspend (CoroutineScope, FleetConnection) -> Unit {

  @Suppress("FunctionName")
  override suspend fun invoke(scope: CoroutineScope, connection: FleetConnection) {
    // Reports a deadlock once the delay has elapsed without the job being cancelled
    delay(5000L)
    FleetProgressManagerListener.deadlockDetected.set(true)
    // Set after deadlockDetected, so a reader that sees changed also finds the deadlock flag.
    FleetProgressManagerListener.changed.set(true)
  }
}
