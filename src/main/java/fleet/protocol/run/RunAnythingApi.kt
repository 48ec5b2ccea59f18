/*
 * Declares an RPC interface for one project's run-anything support: stream the available
 * providers, stream one provider's commands matching a pattern, then turn a chosen command into an
 * optional run task.
 */
package fleet.protocol.run

import fleet.api.ProjectRootId
import fleet.rpc.FleetApi
import kotlinx.coroutines.flow.Flow

interface RunAnythingApi : FleetApi {
  suspend fun findRunAnythingProviders(projectId: ProjectRootId): Flow<RunAnythingProviderDescriptor>

  suspend fun getCommands(projectId: ProjectRootId, providerId: RunAnythingProviderId, pattern: String, maxItems: Int = -1): Flow<String>

  suspend fun getRunTask(projectId: ProjectRootId, providerId: RunAnythingProviderId, command: String): RunTask?
}
