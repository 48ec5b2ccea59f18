/*
 * Copies each ProjectsState into a state flow as an (actual projects, ignored projects) pair, so
 * the flow's readers see only the latest pair.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.backend.project.FleetProjectRootsHookApiImpl.ProjectInfo
import fleet.backend.project.FleetProjectRootsHookApiImpl.ProjectsState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class ProjectUpdatesCollector(
  private val projectUpdatesFlow: MutableStateFlow<Pair<Collection<ProjectInfo>, Collection<ProjectRootId>>>,
) : FlowCollector<ProjectsState> {
  override suspend fun emit(projectsState: ProjectsState) {
    // Replaces the flow's value rather than queuing it; MutableStateFlow does not re-emit a pair
    // equal to the current one.
    projectUpdatesFlow.value = projectsState.actualProjects to projectsState.ignoredProjects
  }
}
