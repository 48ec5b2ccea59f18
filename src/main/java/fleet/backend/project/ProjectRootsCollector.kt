/*
 * Forwards each root status downstream as a pair with the project's root id, turning plain
 * statuses into keyed pairs.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class ProjectRootsCollector(
  private val downstream: FlowCollector<Pair<ProjectRootId, ProjectRootStatus>>,
  private val project: FleetProjectRootsHookApiImpl.ProjectInfo
) : FlowCollector<ProjectRootStatus> {
  override suspend fun emit(value: ProjectRootStatus) {
    // The root id is read on every emit, not cached.
    downstream.emit(Pair(project.root.id, value))
  }
}
