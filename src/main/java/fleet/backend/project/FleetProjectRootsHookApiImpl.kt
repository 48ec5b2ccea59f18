/*
 * Keeps the IntelliJ projects open in the backend workspace in step with the latest requested list
 * of project roots, and publishes a status for each open root. openProjectRoots only stores the
 * list in a state flow. A coroutine started in init turns each new list into an open, close or
 * reconfigure step. A second coroutine merges the per-root status flows into one map. Opening a
 * root saves the project, copies parts of its .idea directory to the external configuration
 * directory, adds a module, and subscribes to dumb-mode and root-change events.
 */
package fleet.backend.project

import com.intellij.ProjectTopics
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeId
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.impl.UnknownSdkInspectionCommandLineConfigurator
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.roots.ModuleRootModificationUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.project.stateStore
import com.intellij.util.io.copyRecursively
import com.intellij.util.io.createDirectories
import com.intellij.util.io.delete
import com.intellij.util.io.isDirectory
import com.intellij.util.io.isFile
import com.intellij.workspaceModel.ide.JpsProjectLoadedListener
import fleet.api.BackendLibraries
import fleet.api.BackendStatus
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProjectRootsHookApi
import fleet.backend.runProgress
import fleet.backend.writeAction
import fleet.backend.fs.findVirtualFile
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.FleetBackendProject
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.copyTo

class FleetProjectRootsHookApiImpl(private val ws: BackendWorkspace) : ProjectRootsHookApi {

  companion object {
    private val logger: KLogger = KLoggers.logger(FleetProjectRootsHookApiImpl::class)
  }

  /**
   * Maps a root id to its last non-null status; getProjectRootStatuses hands out this same flow.
   */
  private val projectRootStatusesFlow = MutableStateFlow<Map<ProjectRootId, ProjectRootStatus>>(emptyMap())

  /**
   * Latest requested roots; being a StateFlow, an equal list does not emit again and lists sent
   * while the collector is busy are conflated to the newest.
   */
  private val rootsStateFlow = MutableStateFlow<List<ProjectRoot>>(emptyList())

  /**
   * actualProjects keeps the order of the requested roots that have type "intellij".
   */
  private data class ProjectsState(val actualProjects: List<ProjectInfo>, val ignoredProjects: List<ProjectRootId>)

  /**
   * statusFlow stays null while the project is still opening, then becomes Ready or Failed.
   */
  private data class ProjectInfo(
    val root: ProjectRoot,
    val statusFlow: MutableStateFlow<ProjectRootStatus?>
  )

  init {
    launch(fleetConnection = globalFleetConnection) {
      val projectsStateFlow = MutableStateFlow<ProjectsState?>(null)
      // Only the roots collector reads and writes this map, so it holds the open projects between
      // successive updates.
      val actualProjects = ConcurrentHashMap<ProjectRootId, ProjectInfo>()
      launch {
        // updateProjectRoots suspends while projects open, so requests are handled one at a time
        // and the next one seen is the newest.
        rootsStateFlow.collect { roots ->
          projectsStateFlow.value = updateProjectRoots(actualProjects, roots)
        }
      }
      launch {
        // collectLatest cancels the previous combine when a new state arrives, so closed roots
        // stop publishing statuses.
        projectsStateFlow.collectLatest { state ->
          if (state == null) return@collectLatest
          // combine over no flows would emit nothing, so the empty map is set directly.
          if (state.actualProjects.isEmpty()) {
            projectRootStatusesFlow.value = emptyMap()
            return@collectLatest
          }
          // publish the current status of every opened project root
          combine(state.actualProjects.map { info -> info.statusFlow.map { status -> info.root.id to status } }) { it.toList() }
            .collect { statuses ->
              projectRootStatusesFlow.value = statuses.mapNotNull { (id, status) -> status?.let { id to it } }.toMap()
            }
        }
      }
    }
  }

  /**
   * Opens roots of type "intellij", and only those; the rest are returned as ignored. For example,
   * with A and B open and a request of [B, C], A is removed and closed, B is kept and C is opened,
   * giving [B, C].
   */
  private suspend fun updateProjectRoots(
    projects: ConcurrentHashMap<ProjectRootId, ProjectInfo>,
    newRoots: List<ProjectRoot>
  ): ProjectsState {
    logger.debug {
      "openProjectRoots request: [$newRoots]. already opened projects: ${projects.keys}"
    }
    val (projectRoots, ignoredRoots) = newRoots.partition {
      it.projectType == "intellij"
    }
    val rootIds = projectRoots.map { it.id }.toSet()
    // Set subtraction builds a new set, so removing ids from the map inside the loop does not
    // disturb the iteration.
    val projectsToClose = projects.keys - rootIds
    projectsToClose.forEach { id ->
      projects.remove(id)
      ws.closeProject(id)
    }
    val actualProjects = mutableListOf<ProjectInfo>()
    logger.debug {
      "opening project roots: $projectRoots"
    }
    projectRoots.forEach { root ->
      val existingRoot = projects[root.id]
      if (existingRoot == null) {
        // openProject suspends until opening ends, so new roots open one after another.
        val projectInfo = openProject(root)
        projects[root.id] = projectInfo
        actualProjects.add(projectInfo)
      }
      else {
        // The existing entry keeps its status flow, so the status map stays continuous across a
        // meta change.
        actualProjects.add(existingRoot)
        // Only a change in meta, compared by equality, triggers reconfiguration.
        if (root.meta != existingRoot.root.meta) {
          // copy keeps the same status flow and stores the new meta, which becomes the old meta
          // for the next comparison.
          projects[root.id] = existingRoot.copy(root = root)
          // Nothing is reconfigured when the workspace has no backend project under this id.
          ws.projects[root.id]?.let { backendProject ->
            val virtualFile = root.fileAddress.findVirtualFile() ?: run {
              logger.error { "cannot find a virtual file for project root ${root.fileAddress.path}" }
              // The stored meta is already updated at this point, so a later request with the same
              // meta will not retry the configurators.
              return@let
            }
            val ijProject = backendProject.ijProject
            // A null meta counts as an empty map, so the configurators see every key as either
            // added or removed.
            val oldMeta = existingRoot.root.meta.orEmpty()
            val meta = root.meta.orEmpty()
            runFleetConfigurators(ijProject, virtualFile, oldMeta, meta)
          }
        }
      }
    }
    return ProjectsState(actualProjects, ignoredRoots.map { it.id })
  }

  override suspend fun getProjectRootStatuses(): Flow<Map<ProjectRootId, ProjectRootStatus>> {
    return projectRootStatusesFlow
  }

  override suspend fun openProjectRoots(roots: List<ProjectRoot>) {
    // Returns at once; the collector started in init does the work.
    rootsStateFlow.value = roots
  }

  /**
   * A missing or non-directory root ends in Failed without touching the workspace. Otherwise Ready
   * is set after the project is opened and configured.
   */
  private suspend fun openProject(
    projectRoot: ProjectRoot
  ): ProjectInfo {
    val statusFlow = MutableStateFlow<ProjectRootStatus?>(null)
    val projectFile = projectRoot.fileAddress.findVirtualFile()
    if (projectFile == null) {
      statusFlow.value = ProjectRootStatus.Failed("file not found: ${projectRoot.fileAddress}")
      logger.error {
        "Cannot open project in ${projectRoot.fileAddress}: file not found"
      }
      return ProjectInfo(projectRoot, statusFlow)
    }
    if (!projectFile.isDirectory) {
      statusFlow.value = ProjectRootStatus.Failed("file is not a directory: ${projectRoot.fileAddress}")
      logger.error {
        "Cannot open project in ${projectRoot.fileAddress}: file is not a directory"
      }
      return ProjectInfo(projectRoot, statusFlow)
    }

    val application = ApplicationManager.getApplication() as ComponentManagerEx
    // Waits until the SDK table service has loaded before any project is opened.
    val sdkTableDeferred = application.getServiceAsync(ProjectJdkTable::class.java)
    sdkTableDeferred.join()

    runProgress("Opening project '${projectFile.name}'...") { progressIndicator ->
      val librariesFlow = MutableStateFlow(BackendLibraries())

      // Old meta is empty here, so the configurators receive all of the root's meta as new. Saving
      // and copying the configuration come before creating the module.
      val backendProject = ws.openProject(projectRoot.id) { ijProject ->
        runFleetConfigurators(ijProject, projectFile, emptyMap(), projectRoot.meta.orEmpty())
        copyConfigurationToExternalDotIdeaDir(ijProject)
        createModule(ijProject, projectFile)
      }

      configureProject(progressIndicator, librariesFlow, backendProject)

      // These flows exist only for the listeners and the debug logging set up below.
      val indexingStatusFlow = MutableStateFlow(BackendStatus.INDEXING)
      val indexingStartedNanoFlow = MutableStateFlow(System.nanoTime())

      subscribeToSmartModeAndProgresses(backendProject, statusFlow, indexingStatusFlow, indexingStartedNanoFlow)
      // Ready is set even while indexing may still be running.
      statusFlow.value = ProjectRootStatus.Ready
    }
    return ProjectInfo(projectRoot, statusFlow)
  }

  /**
   * Saves the project so the .idea files are on disk. If saving is disabled for the application,
   * it is enabled for this call only and turned off again in finally, even when save throws.
   */
  private fun copyConfigurationToExternalDotIdeaDir(project: Project) {
    val applicationEx = ApplicationManagerEx.getApplicationEx()
    if (applicationEx.isSaveAllowed) {
      project.save()
    }
    else {
      applicationEx.setSaveAllowed(true)
      try {
        project.save()
      }
      finally {
        applicationEx.setSaveAllowed(false)
      }
    }

    val externalDotIdeaDir = ProjectUtil.getExternalConfigurationDir(project).resolve(".idea")

    val ideaDir = project.stateStore.directoryStorePath

    val modulesFile = ideaDir?.resolve("modules.xml")
    if (modulesFile != null && modulesFile.isFile()) {
      // Creates the parent directories first, since the external .idea may not exist yet.
      val targetModulesFile = externalDotIdeaDir.resolve("modules.xml").also { it.parent?.createDirectories() }
      modulesFile.copyTo(targetModulesFile, StandardCopyOption.REPLACE_EXISTING)
    }

    val artifactsDir = ideaDir?.resolve("artifacts")
    if (artifactsDir != null && artifactsDir.isDirectory()) {
      val targetArtifactsDir = externalDotIdeaDir.resolve("artifacts")
      // Clears the target first so files removed from the source do not linger in the copy.
      targetArtifactsDir.delete()
      artifactsDir.copyRecursively(targetArtifactsDir)
    }

    val librariesDir = ideaDir?.resolve("libraries")
    if (librariesDir != null && librariesDir.isDirectory()) {
      val targetLibrariesDir = externalDotIdeaDir.resolve("libraries")
      targetLibrariesDir.delete()
      librariesDir.copyRecursively(targetLibrariesDir)
    }
  }

  /**
   * The module name is the directory name with colons removed: "my:proj" becomes "myproj", stored
   * at <external config dir>/modules/myproj.iml. Calling it again does nothing once a module with
   * that name exists.
   */
  internal fun createModule(project: Project, projectFile: VirtualFile) {
    val modulePath = projectFile.name.replace(":", "")
    val modulesPath = ProjectUtil.getExternalConfigurationDir(project).toString() + "/modules"

    val module = ModuleManager.getInstance(project).findModuleByName(modulePath)
    if (module != null) {
      return
    }
    writeAction {
      val newModule = ModuleManager.getInstance(project).newModule("$modulesPath/$modulePath.iml", ModuleTypeId.JAVA_MODULE)
      ModuleRootModificationUtil.updateModel(newModule) { model ->
        model.addContentEntry(projectFile)
      }
    }
  }

  private fun subscribeToSmartModeAndProgresses(
    project: FleetBackendProject,
    statusFlow: MutableStateFlow<ProjectRootStatus?>,
    indexingStatusFlow: MutableStateFlow<BackendStatus>,
    indexingStartedNanoFlow: MutableStateFlow<Long>
  ) {
    val connect = project.ijProject.messageBus.connect()
    connect.subscribe(DumbService.DUMB_MODE, object : DumbService.DumbModeListener {
      override fun exitDumbMode() {
        indexingStatusFlow.value = BackendStatus.READY
        indexingStartedNanoFlow.value = 0L
      }

      override fun enteredDumbMode() {
        indexingStatusFlow.value = BackendStatus.INDEXING
        indexingStartedNanoFlow.value = System.nanoTime()
      }
    })
    // Set after subscribing, so the current state counts even if no dumb-mode event ever arrives.
    indexingStatusFlow.value = if (DumbService.isDumb(project.ijProject)) {
      BackendStatus.INDEXING
    }
    else {
      BackendStatus.READY
    }
    // The logging collector runs in the project's scope.
    project.scope.launch {
      indexingStatusFlow.collect { indexingStatus ->
        logger.debug { "indexing status changed to $indexingStatus, project root status: ${statusFlow.value}" }
      }
    }
  }

  private fun configureProject(
    progressIndicator: ProgressIndicator,
    librariesFlow: MutableStateFlow<BackendLibraries>,
    ijProject: FleetBackendProject
  ) {
    val connect = ijProject.ijProject.messageBus.connect()
    connect.subscribe(ProjectTopics.PROJECT_ROOTS, object : ModuleRootListener {
      override fun rootsChanged(event: ModuleRootEvent) {
        // Every roots change resets the libraries to a fresh empty BackendLibraries value.
        librariesFlow.value = BackendLibraries()
      }
    })
    ijProject.ijProject.messageBus.connect().subscribe(JpsProjectLoadedListener.LOADED, object : JpsProjectLoadedListener {
      override fun loaded() {
        logger.debug { "JPS project model loaded for ${ijProject.ijProject.name}" }
      }
    })

    // Runs last, with the opening progress indicator, after the listeners are registered.
    UnknownSdkInspectionCommandLineConfigurator.configureUnknownSdks(ijProject.ijProject, progressIndicator)
  }
}
