/*
 * Declares a remote API for finding a run task by document offset or by name, listing a project's
 * task descriptors, and subscribing to per-project signals.
 */
package fleet.protocol.run

import fleet.api.ProjectRootId
import fleet.rpc.FleetApi
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

interface RunTaskCollectorApi : FleetApi {
  suspend fun findRunTask(documentUid: UID, offset: Long): RunTask?
  suspend fun findRunTaskByName(projectId: ProjectRootId, name: String): RunTask?
  suspend fun subscribeOnRunTask(projectId: ProjectRootId): ReceiveChannel<Unit>
  suspend fun findAllProjectRunTasks(projectId: ProjectRootId): Flow<TaskDescriptor>
}
