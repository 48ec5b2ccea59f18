package fleet.api

import fleet.rpc.FleetApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * The backend's own state: what it is, its running progresses, and the libraries and status of each project root.
 */
interface BackendServiceApi : FleetApi {
  suspend fun getInfo(): BackendInfo

  suspend fun subscribeForProgresses(): Flow<List<BackendProgress>>

  suspend fun cancelProgress(progressId: BackendProgressId)

  suspend fun resumeProgress(progressId: BackendProgressId)

  suspend fun pauseProgress(progressId: BackendProgressId)

  suspend fun subscribeForLibrariesUpdates(projectId: ProjectRootId): Flow<BackendLibraries>

  suspend fun subscribeForStatusUpdates(projectId: ProjectRootId): Flow<BackendStatus>

  suspend fun sayGoodbye()

  suspend fun threadDump(): String
}

@Serializable
data class BackendProgressId(val uid: UID)

@Serializable
enum class BackendProgressState { RUNNING, PAUSED, STOPPING }

@Serializable
enum class BackendStatus { INDEXING, READY }

@Serializable
data class BackendLibraries(val libraries: List<BackendLibrary> = emptyList())

/** Answers a cache invalidation: the backend must be started again for it to take effect. */
@Serializable
object BackendRestartNeeded

/** The builds that the backend runs, each a stream of [BuildProgressEvent]s. */
interface BuildProgressApi : FleetApi {
  suspend fun subscribeForProgresses(): Flow<List<BuildProgressDescriptor>>

  /** The events of a running build from [lastEventId] on. */
  suspend fun subscribe(progressId: BuildProgressId, lastEventId: Long): Flow<BuildProgressEvent>

  /** The events of a finished build. */
  suspend fun getEvents(progressId: BuildProgressId, result: BuildResult?): Flow<BuildProgressEvent>
}

@Serializable
data class BuildProgressId(val uid: UID)

@Serializable
data class BuildProgressDescriptor(val id: BuildProgressId, val configFileAddress: FileAddress, val title: String)

/** An event of a build; [id] numbers the events of one build from 0. */
@Serializable
sealed class BuildProgressEvent {
  abstract val id: Long

  /** Output of the build. */
  @Serializable
  data class Event(override val id: Long, val text: String, val isStdOut: Boolean) : BuildProgressEvent()
}

@Serializable
data class FinishBuildEvent(override val id: Long, val result: BuildResult) : BuildProgressEvent()

/** Auto-import of build scripts; the client only checks that the backend serves it. */
interface AutoImportApi : FleetApi

/** Opens project roots in the backend and reports their status. */
interface ProjectRootsHookApi : FleetApi {
  suspend fun getProjectRootStatuses(): Flow<Map<ProjectRootId, ProjectRootStatus>>

  suspend fun openProjectRoots(roots: List<ProjectRoot>)
}

/** The JVM projects that the backend has imported. */
interface JvmProjectModelApi : FleetApi {
  suspend fun getAvailableProjects(): List<JvmProject>

  /** The class path entries of a source set; problems are reported as text to [messageChannel]. */
  suspend fun getSourceSetRuntimeClasspath(
    projectId: ProjectRootId,
    sourceSetId: JvmSourceSetId,
    includeTests: Boolean,
    messageChannel: kotlinx.coroutines.channels.SendChannel<String>,
  ): Flow<FileAddress>
}
