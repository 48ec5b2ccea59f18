/*
 * Stores each collected status map into the hook API's status state, with the ignored statuses
 * merged in.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.FlowCollector

private class IgnoredStatusesCollector(
  val hookApi: FleetProjectRootsHookApiImpl,
  val ignoredStatuses: Map<ProjectRootId, ProjectRootStatus.Ignored>,
) : FlowCollector<Map<ProjectRootId, ProjectRootStatus>> {

  override suspend fun emit(value: Map<ProjectRootId, ProjectRootStatus>) {
    // The right operand of plus wins, so an ignored status overrides any computed status for the
    // same root.
    hookApi.projectRootStatusesFlow.value = value + ignoredStatuses
  }
}
