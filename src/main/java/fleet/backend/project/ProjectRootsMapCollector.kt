/*
 * Each root list received is passed with the shared projects map to impl.updateProjectRoots, and
 * whatever that returns is emitted downstream.
 */
package fleet.backend.project

import fleet.api.ProjectRootId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectRootsMapCollector(
  private val downstream: FlowCollector<Any?>,
  private val impl: FleetProjectRootsHookApiImpl,
  private val projects: ConcurrentHashMap<Any, Throwable>,
) : FlowCollector<MutableList<out ProjectRootId>> {
  override suspend fun emit(value: MutableList<out ProjectRootId>) {
    // The downstream emit is awaited, so upstream emission waits for it.
    downstream.emit(
      impl.updateProjectRoots(
        projects,
        value
      )
    )
  }
}
