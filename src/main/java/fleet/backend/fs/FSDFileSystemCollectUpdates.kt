/*
 * Passes each value emitted by FSDFileSystem.updatesStateFlow to updatesCollector, suspending
 * while collection runs.
 */
package fleet.backend.fs

import kotlinx.coroutines.CoroutineScope

internal val collectUpdates: suspend CoroutineScope.() -> Unit =
  {
    FSDFileSystem.updatesStateFlow.collect(updatesCollector)
  }
