/*
 * Maps a backend status and its running progresses to a project root status: configuring with a
 * message, or ready.
 */
package fleet.backend.project

import fleet.api.BackendProgress
import fleet.api.BackendStatus
import fleet.api.ProjectRootStatus

internal class ProjectRootStatusMapper {
  suspend operator fun invoke(status: BackendStatus, progresses: List<BackendProgress>): ProjectRootStatus {
    // Checked first, so indexing outranks any pending progresses.
    if (status == BackendStatus.INDEXING) {
      return ProjectRootStatus.Configuring("indexing IntelliJ project...")
    }

    if (progresses.isNotEmpty()) {
      return ProjectRootStatus.Configuring("configuring IntelliJ project...")
    }

    return ProjectRootStatus.Ready
  }
}
