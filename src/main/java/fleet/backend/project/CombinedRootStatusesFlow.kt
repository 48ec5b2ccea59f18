/*
 * Merges per-root status flows into one flow of maps from root id to latest status.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

private class CombinedRootStatusesFlow(
  val flowArray: Array<Flow<Pair<ProjectRootId, ProjectRootStatus>>>,
) : Flow<Map<ProjectRootId, ProjectRootStatus>> {
  override suspend fun collect(collector: FlowCollector<Map<ProjectRootId, ProjectRootStatus>>) {
    // combine emits only after every flow has emitted once; for a duplicated id, toMap keeps the
    // later pair.
    combine(*flowArray) { it.toMap() }.collect(collector)
  }
}
