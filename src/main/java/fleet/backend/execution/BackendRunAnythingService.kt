/*
 * Answers Run Anything queries for one workspace project, found by its root id, by delegating to
 * the RunAnythingProvider extensions that declare themselves applicable to it. Every query runs
 * inside smartReadActionNoWaiting on that project, and an unknown project id yields an empty flow
 * or null rather than an error.
 */
package fleet.backend.execution

import com.intellij.openapi.project.Project
import fleet.api.ProjectRootId
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.run.RunAnythingApi
import fleet.protocol.run.RunAnythingProviderDescriptor
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

/** "Run Anything" over the registered [RunAnythingProvider]s that apply to a workspace project. */
class BackendRunAnythingService(ws: BackendWorkspace) : WorkspaceAwareApi(ws), RunAnythingApi {
  private fun project(projectId: ProjectRootId): Project? = ws.projects[projectId]?.ijProject

  /**
   * Matches both the id and applicability, so a provider that doesn't apply to this project counts
   * as absent and its queries return empty or null.
   */
  private fun provider(project: Project, providerId: RunAnythingProviderId): RunAnythingProvider? =
    RunAnythingProvider.EP.extensionList.firstOrNull { it.id == providerId && it.isApplicable(project) }

  override suspend fun findRunAnythingProviders(projectId: ProjectRootId): Flow<RunAnythingProviderDescriptor> {
    val project = project(projectId) ?: return emptyFlow()
    // The whole list is built inside the read action and only then emitted item by item.
    return smartReadActionNoWaiting(project) {
      RunAnythingProvider.EP.extensionList.filter { it.isApplicable(project) }
        .map { RunAnythingProviderDescriptor(it.id, it.commandAliases, it.icon) }
    }.asFlow()
  }

  override suspend fun getCommands(projectId: ProjectRootId, providerId: RunAnythingProviderId, pattern: String, maxItems: Int): Flow<String> {
    val project = project(projectId) ?: return emptyFlow()
    // A missing provider gives an empty list; pattern and maxItems are passed on unchanged.
    return smartReadActionNoWaiting(project) { provider(project, providerId)?.getCommands(project, pattern, maxItems).orEmpty() }.asFlow()
  }

  override suspend fun getRunTask(projectId: ProjectRootId, providerId: RunAnythingProviderId, command: String): RunTask? {
    val project = project(projectId) ?: return null
    return smartReadActionNoWaiting(project) { provider(project, providerId)?.getRunTask(project, command) }
  }
}
