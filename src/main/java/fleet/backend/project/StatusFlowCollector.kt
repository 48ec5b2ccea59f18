/*
 * Forwards each collected project root status into a shared state flow, which drops a value equal
 * to the current one.
 */
package fleet.backend.project

import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class StatusFlowCollector(
  private val statusFlow: MutableStateFlow<ProjectRootStatus>
): FlowCollector<ProjectRootStatus> {
  override suspend fun emit(value: ProjectRootStatus) {
    statusFlow.value = value
  }
}
