/*
 * Holds one backend project's root, coroutine scope and IntelliJ project, with state flows for its
 * libraries, indexing status and indexing start time.
 */
package fleet.backend.workspace

import com.intellij.openapi.project.Project
import fleet.api.BackendLibraries
import fleet.api.BackendStatus
import fleet.api.ProjectRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class FleetBackendProject(
  val root: ProjectRoot,
  val scope: CoroutineScope,
  val librariesFlow: StateFlow<BackendLibraries>,
  indexingStatusFlow: StateFlow<BackendStatus>,
  val indexingStartedNano: StateFlow<Long?>,
  val ijProject: Project,
) {
  /**
   * The constructor parameter is exposed here as a read-only property of the same flow.
   */
  val indexingStatusFlow: StateFlow<BackendStatus> = indexingStatusFlow
}
