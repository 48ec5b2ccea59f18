package fleet.backend.target

import com.intellij.execution.Platform
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.project.Project
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Os
import fleet.backend.workspace.globalFleetConnection
import kotlinx.coroutines.CoroutineScope

/** Run targets on a host of the workspace: files go up through the host's [FsApi], processes run through its ExecApi. */
class FleetExecApiTargetEnvironmentType : TargetEnvironmentType<FleetExecApiTargetEnvironmentConfiguration>(TYPE_ID) {
  override fun createEnvironmentRequest(project: Project?, config: FleetExecApiTargetEnvironmentConfiguration): TargetEnvironmentRequest =
    FleetExecApiTargetEnvironmentRequest(config.projectRootFileAddress, config)

  override fun createIntrospector(config: FleetExecApiTargetEnvironmentConfiguration): LanguageRuntimeType.Introspectable =
    FleetExecApiTargetIntrospectable(config.projectRootFileAddress.hostId)

  companion object {
    const val TYPE_ID: String = "fleet.execApi"
  }
}

/** Windows paths for a Windows host, else Unix ones (also while the host's system is not known). */
internal fun targetPlatformOf(request: FleetExecApiTargetEnvironmentRequest): TargetPlatform =
  TargetPlatform(if (request.targetOs == Os.Windows) Platform.WINDOWS else Platform.UNIX)

internal fun uploadTargetValue(localPath: String, volume: FleetExecApiTargetEnvironmentRequest.ExecApiVolume): TargetValue<String> =
  ExecApiUploadTargetValue(localPath, volume)

/** The environment on [hostId] with a new temporary folder of the host as its root; on the backend's own host nothing is uploaded. */
internal suspend fun buildEnvironment(hostId: HostId, scope: CoroutineScope, request: FleetExecApiTargetEnvironmentRequest,
                                      indicator: TargetProgressIndicator): TargetEnvironment {
  val connection = globalFleetConnection
  val tempRoot = connection.waitForServiceWithTimeout(FsApi::class, hostId).createTempDir()
  indicator.addSystemLine("Temporary folder on the target: ${tempRoot.joinToString()}")
  return FleetExecApiTargetEnvironment(scope, hostId, tempRoot, hostId == connection.backendHostId, request)
}
