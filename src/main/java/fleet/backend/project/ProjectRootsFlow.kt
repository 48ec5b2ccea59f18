/*
 * Presents a status flow as a flow of root-id and status pairs, leaving the pairing of each value
 * to ProjectRootsCollector.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.Pair

class ProjectRootsFlow(
  private val source: Flow<ProjectRootStatus>,
  private val project: FleetProjectRootsHookApiImpl.ProjectInfo
) : Flow<Pair<ProjectRootId, ProjectRootStatus>> {
  override suspend fun collect(collector: FlowCollector<Pair<ProjectRootId, ProjectRootStatus>>) {
    // Each call to collect wraps its own downstream collector in a new ProjectRootsCollector.
    source.collect(ProjectRootsCollector(collector, project))
  }
}
