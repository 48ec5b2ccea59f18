/*
 * Turns each pair of project infos and ignored root ids into one status map: ignored roots are
 * marked Ignored up front, then every project's status flow is combined and collected into that
 * same map through MapStatusCollector.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull

class ProjectStatusCollector(private val outer: FleetProjectRootsHookApiImpl) : FlowCollector<Pair<Collection<FleetProjectRootsHookApiImpl.ProjectInfo>, Collection<ProjectRootId>>> {
  override suspend fun emit(value: Pair<Collection<FleetProjectRootsHookApiImpl.ProjectInfo>, Collection<ProjectRootId>>) {
    val (projectInfos, ignored) = value
    // Ignored roots start with a fixed status; the rest come from each project's status flow
    val statuses = mutableMapOf<ProjectRootId, ProjectRootStatus>().apply {
      for (projectRootId in ignored) {
        put(projectRootId, ProjectRootStatus.Ignored)
      }
    }
    val projectStatuses = mutableListOf<Flow<*>>().apply {
      for (projectInfo in projectInfos) {
        // filterNotNull drops null statuses, so only real values reach the wrapper.
        add(ProjectStatusFlow(projectInfo.statusFlow.filterNotNull(), projectInfo))
      }
    }
    // The ignored entries seeded above share this map with the collected project statuses.
    CombinedStatusFlow(projectStatuses.toList().toTypedArray()).collect(MapStatusCollector(outer, statuses))
  }
}
