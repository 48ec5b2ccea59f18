/*
 * Exposes backend services for one workspace to a remote client. Progress calls go to the shared
 * FleetProgressManagerListener, while library and indexing-status subscriptions look up the
 * project in the workspace's projects map. If the project or its flow is absent, an empty flow is
 * returned. Shutdown runs asynchronously, and the thread dump adds a coroutine dump when
 * DebugProbes is installed.
 */
package fleet.backend

import com.intellij.diagnostic.ThreadDumper

import fleet.api.BackendInfo
import fleet.api.BackendLibraries
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendServiceApi
import fleet.api.BackendStatus
import fleet.api.ProjectRootId
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.BackendWorkspaceManager
import fleet.backend.workspace.WorkspaceAwareApi

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.debug.DebugProbes

internal class BackendServiceApiImpl(ws: BackendWorkspace) : WorkspaceAwareApi(ws), BackendServiceApi {
  override suspend fun getInfo(): BackendInfo =
    BackendInfo("ij")

  override suspend fun subscribeForProgresses(): Flow<List<BackendProgress>> {
    // Exposed read-only as a StateFlow, so a new subscriber first receives the current list and
    // then each change.
    return FleetProgressManagerListener.getActiveProgresses().asStateFlow()
  }

  override suspend fun cancelProgress(progressId: BackendProgressId) {
    FleetProgressManagerListener.cancelProgress(progressId)
  }

  override suspend fun resumeProgress(progressId: BackendProgressId) {
    FleetProgressManagerListener.resumeProgress(progressId)
  }

  override suspend fun pauseProgress(progressId: BackendProgressId) {
    FleetProgressManagerListener.pauseProgress(progressId)
  }

  override suspend fun subscribeForLibrariesUpdates(projectId: ProjectRootId): Flow<BackendLibraries> {
    // An unknown project id gives an empty flow that completes at once rather than an error.
    val project = ws.projects[projectId] ?: return emptyFlow()
    return project.librariesFlow ?: emptyFlow()
  }

  override suspend fun subscribeForStatusUpdates(projectId: ProjectRootId): Flow<BackendStatus> {
    val project = ws.projects[projectId] ?: return emptyFlow()
    return project.indexingStatusFlow ?: emptyFlow()
  }

  override suspend fun sayGoodbye() {
    // Launched in GlobalScope, so this call returns without waiting for the connections to close,
    // and the job is not cancelled with the caller.
    GlobalScope.launch(CoroutineName("sayGoodbye")) {
      BackendWorkspaceManager.shutdownConnections()
    }
  }

  override suspend fun threadDump(): String {
    return if (DebugProbes.isInstalled) { // append a coroutine dump when the debug agent is installed
      val bytes = ByteArrayOutputStream()
      val out = PrintStream(BufferedOutputStream(bytes))
      DebugProbes.dumpCoroutines(out)
      // The BufferedOutputStream holds output until flushed, so without this the coroutine dump
      // could be cut short or empty.
      out.flush()
      ThreadDumper.dumpThreadsToString() + "\n\n" + bytes.toString(Charsets.UTF_8)
    }
    else {
      ThreadDumper.dumpThreadsToString()
    }
  }
}
