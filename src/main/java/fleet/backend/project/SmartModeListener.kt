/*
 * Mirrors the platform's dumb mode into two shared flows: the backend status, and the nanoTime at
 * which indexing began.
 */
package fleet.backend.project

import com.intellij.openapi.project.DumbService
import fleet.api.BackendStatus
import kotlinx.coroutines.flow.MutableStateFlow

internal class SmartModeListener(
  private val indexingStatusFlow: MutableStateFlow<BackendStatus>,
  private val indexingStartedNanoFlow: MutableStateFlow<Long?>,
): DumbService.DumbModeListener {
  override fun enteredDumbMode() {
    indexingStatusFlow.value = BackendStatus.INDEXING
    // A monotonic reading, meaningful only for measuring elapsed time against another nanoTime.
    indexingStartedNanoFlow.value = System.nanoTime()
  }

  override fun exitDumbMode() {
    indexingStatusFlow.value = BackendStatus.READY
    indexingStartedNanoFlow.value = null
  }
}
