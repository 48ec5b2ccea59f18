/*
 * Finds IntelliJ run configurations and turns them into protocol run tasks and task descriptors
 * for a workspace. A configuration is found in one of two ways: at a document offset, through the
 * PSI element there and a small data context given to ConfigurationContext, or by name through
 * RunManager. It then goes through an ExecutionEnvironment built for the default run executor.
 * Registered extension providers are asked in turn, and the first non-null answer becomes the
 * result; before-run tasks are mapped by separate providers and passed along. A subscription
 * channel signals once at the start and again on each added, changed or removed configuration.
 */
package fleet.backend.execution

import com.intellij.execution.Executor
import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import fleet.api.ProjectRootId
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.DocumentInfo
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

internal class BackendRunTaskCollector(workspace: BackendWorkspace) : WorkspaceAwareApi(workspace), RunTaskCollectorApi {
  companion object {
    val logger = KLoggers.logger(BackendRunTaskCollector::class)

    /**
     * Returns null when the document has no PSI file or no element sits at the offset; the Long
     * offset is narrowed to Int. Callers wrap it in a read action, as findRunTask does.
     */
    private fun findRunTaskSettings(project: Project, document: DocumentInfo, offset: Long): RunnerAndConfigurationSettings? {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document.document) ?: return null
      val element = psiFile.findElementAt(offset.toInt()) ?: return null
      // The context sees only the element's location, project and module, which is all
      // createDataContext answers.
      val context = ConfigurationContext.getFromContext(createDataContext(PsiLocation(element)), ActionPlaces.UNKNOWN)
      return context.findExistingOrGetCurrentWithUniqueName(project)
    }

    internal fun findExistingOrGetCurrentWithUniqueName(context: ConfigurationContext, project: Project) = context.findExistingOrGetCurrentWithUniqueName(project)

    // Prefers an already existing configuration; otherwise renames the context's one so it does not clash with existing names
    private fun ConfigurationContext.findExistingOrGetCurrentWithUniqueName(project: Project): RunnerAndConfigurationSettings? {
      return findExisting() ?: configuration?.also {
        // This renames the context's configuration object itself before it is returned, so the
        // caller receives the renamed settings.
        it.name = RunManager.getInstance(project).suggestUniqueName(it.name, null)
      }
    }

    /**
     * Lookups go by key name, and any key that dataKeyValue does not list yields null.
     */
    internal fun createDataContext(location: Location<*>): DataContext = DataContext { key -> dataKeyValue(location, key) }

    // Answers only the data keys that are needed to build a configuration context from a PSI location
    private fun dataKeyValue(location: Location<*>, key: String): Any? {
      return when (key) {
        CommonDataKeys.PROJECT.name -> location.project
        PlatformCoreDataKeys.MODULE.name -> location.module
        Location.DATA_KEY.name -> location
        else -> null
      }
    }

    /**
     * Returns null when no environment can be built for the default run executor or the
     * environment has no settings. Otherwise each ExecutionCommandProvider is tried in extension
     * order, and the first non-null descriptor wins.
     */
    private fun RunnerAndConfigurationSettings.toRunConfigurationDescription(): TaskDescriptor? {
      val executor = DefaultRunExecutor.getRunExecutorInstance()
      val executionEnvironment = runReadAction {
        createEnvironment(executor, this)
      } ?: return null
      val environmentSettings = executionEnvironment.runnerAndConfigurationSettings ?: return null
      return ExecutionCommandProvider.EP.extensions.asSequence().mapFirstOrNull(CommandDescriptorFunction(this@toRunConfigurationDescription, environmentSettings))
    }

    // Result of the first element that maps to a non-null value
    private fun <T, R> Sequence<T>.mapFirstOrNull(action: (T) -> R?): R? = mapNotNull { action(it) }.firstOrNull()

    /**
     * Only the settings lookup runs in this read action; building the descriptor takes its own
     * read action for the environment.
     */
    fun findRunTaskDescriptor(element: PsiElement): TaskDescriptor? {
      val settings = runReadAction {
        findRunTaskSettingsFor(element)
      } ?: return null
      return settings.toRunConfigurationDescription()
    }

    private fun findRunTaskSettingsFor(element: PsiElement): RunnerAndConfigurationSettings? {
      val context = ConfigurationContext.getFromContext(createDataContext(PsiLocation(element)), ActionPlaces.UNKNOWN)
      return context.findExistingOrGetCurrentWithUniqueName(element.project)
    }

    /**
     * Null when the builder cannot be created for this executor and configuration pair.
     */
    private fun createEnvironment(executor: Executor, runnerAndConfigurationSettings: RunnerAndConfigurationSettings): ExecutionEnvironment? =
      ExecutionEnvironmentBuilder.createOrNull(executor, runnerAndConfigurationSettings)?.build()
  }

  /**
   * A getter, so the extension point is read again on each access and providers registered later
   * are included.
   */
  private val executionCommandProviders: Sequence<ExecutionCommandProvider>
    get() = ExecutionCommandProvider.EP.extensions.asSequence()

  private val beforeTasksCommandProviders: Sequence<BeforeTasksCommandProvider>
    get() = BeforeTasksCommandProvider.EP.extensions.asSequence()

  /**
   * Returns null if the document has no project, no configuration is found at the offset, or
   * conversion fails; conversion errors are logged, not thrown.
   */
  override suspend fun findRunTask(documentUid: UID, offset: Long): RunTask? {
    val (documentInfo, project) = ws.findDocument(documentUid)

    if (project == null) return null

    val runTaskSettings = runReadAction {
      findRunTaskSettings(project, documentInfo, offset)
    } ?: return null

    val runTask = convertToRunTask(runTaskSettings, project) ?: return null

    return runTask
  }

  /**
   * Matches the configuration by name through RunManager; an unknown project root or a missing
   * IntelliJ project gives null.
   */
  override suspend fun findRunTaskByName(projectId: ProjectRootId, name: String): RunTask? {
    val fleetProject = ws.projects[projectId] ?: return null
    val project = fleetProject.ijProject ?: return null
    val runManager = RunManager.getInstance(project)
    val runConfiguration = runManager.findConfigurationByName(name) ?: return null
    return convertToRunTask(runConfiguration, project)
  }

  /**
   * If the project root or IntelliJ project is missing, the returned channel never receives
   * anything, not even the initial signal.
   */
  override suspend fun subscribeOnRunTask(projectId: ProjectRootId): ReceiveChannel<Unit> {
    // Unlimited capacity means the sends made from listener callbacks never suspend waiting for a
    // slow consumer.
    val channel = Channel<Unit>(Channel.UNLIMITED)
    val fleetProject = ws.projects[projectId] ?: return channel
    val project = fleetProject.ijProject ?: return channel

    val connection = project.messageBus.connect()
    // When the consumer closes the channel, the bus connection is dropped and the listener stops.
    channel.invokeOnClose { connection.disconnect() }
    connection.subscribe(
      RunManagerListener.TOPIC,
      object : RunManagerListener {
        override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
          // runBlocking bridges the plain listener callback to the suspending send.
          runBlocking { channel.send(Unit) }
        }

        override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
          runBlocking { channel.send(Unit) }
        }

        override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
          runBlocking { channel.send(Unit) }
        }
      }
    )

    // This first signal lets a subscriber load tasks at once, before any change happens.
    channel.send(Unit)
    return channel
  }

  /**
   * A cold flow, so the lookup runs again on each collection; configurations without a descriptor
   * are skipped.
   */
  override suspend fun findAllProjectRunTasks(projectId: ProjectRootId): Flow<TaskDescriptor> = flow {
    val fleetProject = ws.projects[projectId] ?: return@flow
    val project = fleetProject.ijProject ?: return@flow
    val compatibleRunManager = RunManager.getInstance(project)
    compatibleRunManager.allSettings.forEach { configuration ->
      val descriptor = configuration.toRunConfigurationDescription() ?: return@forEach
      logger.info("Emitting " + descriptor.title + "}")
      emit(descriptor)
    }
  }

  /**
   * Catches any Throwable from environment building or the providers, logs it with the
   * configuration name and returns null.
   */
  private fun convertToRunTask(runnerAndConfigurationSettings: RunnerAndConfigurationSettings, project: Project): RunTask? {
    return try {
      toRunConfiguration(runnerAndConfigurationSettings, project)
    }
    catch (th: Throwable) {
      logger.warn(th, "Cannot convert ${runnerAndConfigurationSettings.name} to RunTask")
      null
    }
  }

  private fun toRunConfiguration(runnerAndConfigurationSettings: RunnerAndConfigurationSettings, project: Project): RunTask? {
    val executor = DefaultRunExecutor.getRunExecutorInstance()
    val executionEnvironment = runReadAction {
      createEnvironment(executor, runnerAndConfigurationSettings)
    } ?: return null
    val environmentSettings = executionEnvironment.runnerAndConfigurationSettings ?: return null
    // Before-run tasks come from the environment's settings, not from the settings passed in.
    val beforeRunTasks = environmentSettings.configuration.beforeRunTasks
    // Each before-run task is offered to every BeforeTasksCommandProvider, and all non-null
    // results are kept, flattened in task order.
    val descriptors = beforeRunTasks.flatMap { beforeRunTask ->
      beforeTasksCommandProviders.mapNotNull(BackendRunTaskCollectorBeforeTaskLambda(project, environmentSettings, beforeRunTask))
    }

    // The first execution provider to build a RunTask from the environment settings and those
    // descriptors wins; if none does, the result is null.
    return executionCommandProviders.mapFirstOrNull(ToRunConfigurationFunction(environmentSettings, descriptors))
  }
}
