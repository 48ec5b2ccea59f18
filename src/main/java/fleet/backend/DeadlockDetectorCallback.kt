package fleet.backend

import java.util.concurrent.CancellationException

private object DeadlockDetectorCallback : (Throwable?) -> Unit {
  override fun invoke(throwable: Throwable?) {
    // On cancellation, a detected deadlock is cleared and the state is marked as changed
    if (throwable is CancellationException) {
      // Only a caller that flips the flag from true marks changed; others return.
      if (!FleetProgressManagerListener.deadlockDetected.compareAndSet(true, false)) {
        return
      }
      FleetProgressManagerListener.changed.set(true)
    }
  }
}
