/*
 * Wraps a nullable flow of project updates as a coroutine body that skips nulls and passes each
 * pair of project infos and root ids to the owner's handler.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

class ProjectUpdatesCollector(
  private val projectUpdatesFlow: MutableStateFlow<Pair<Collection<FleetProjectRootsHookApiImpl.ProjectInfo>,
      Collection<ProjectRootId>>?>,
  private val owner: FleetProjectRootsHookApiImpl,
) : suspend CoroutineScope.() -> Unit {
  /**
   * collectLatest cancels an unfinished handler call when a newer pair arrives.
   */
  override suspend fun invoke(scope: CoroutineScope): Unit = projectUpdatesFlow.filterNotNull().collectLatest(owner.projectUpdateHandler())
}
