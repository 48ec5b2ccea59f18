/*
 * Starts a headless backend that connects to a workspace whose host and port come from the command
 * line. Before startup, premain checks the arguments, copies them into system properties and
 * deletes a backend properties file named by the environment. main then publishes the lifecycle
 * events on the message bus. Later commands, in-process or external, go through connectWorkspace,
 * which resolves the host and passes it, the port and a backend host id to
 * BackendWorkspaceManager.
 */
package fleet.backend

import com.intellij.diagnostic.LoadingState
import com.intellij.diagnostic.StartUpMeasurer
import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarterBase
import com.intellij.openapi.ui.Messages
import fleet.api.HostId
import fleet.backend.workspace.BackendWorkspaceManager
import fleet.util.UID
import kotlinx.coroutines.future.asDeferred
import java.net.InetAddress
import java.util.concurrent.CompletableFuture

class FleetStarter : ApplicationStarterBase(2, 3) {
  @Deprecated("Specify it as `id` for extension definition in a plugin descriptor")
  override val commandName: String
    get() = "FleetStarter"

  override val isHeadless: Boolean
    get() = true

  override val usageMessage: String
    get() = "./idea connectWS <workspaceHost> <workspacePort> <backendHostId>"

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    return if (!checkArguments(args)) {
      val title = ApplicationBundle.message("app.command.exec.error.title", commandName)
      // invokeLater shows the dialog on the event dispatch thread, while the usage text returns to
      // the caller at once.
      ApplicationManager.getApplication().invokeLater { showStartupError(this, title) }
      CliResult(1, usageMessage)
    }
    else {
      try {
        // A non-numeric port or an unresolvable host throws from connectWorkspace and lands in the
        // catch below, giving exit code 1 with the exception message.
        connectWorkspace(args, currentDirectory, true).asDeferred().await()
      }
      catch (e: Exception) {
        val title = ApplicationBundle.message("app.command.exec.error.title", commandName)
        val message = ApplicationBundle.message("app.command.exec.error", commandName, e.message)
        ApplicationManager.getApplication().invokeLater { showErrorMessage(message, title) }
        CliResult(1, message)
      }
    }
  }

  /**
   * Arguments are read from index 1 on; for example ["connectWS", "localhost", "5000"] connects to
   * localhost port 5000 with the initial host id.
   */
  private fun connectWorkspace(args: List<String>, currentDirectory: String?, external: Boolean): CompletableFuture<CliResult> {
    val workspaceHost = args[WORKSPACE_HOST_IDX]
    val workspacePort = args[WORKSPACE_PORT_IDX]
    // falls back to the initial host id when no valid id is given
    val backendHostId = args.getOrNull(BACKEND_HOST_ID_IDX)?.let { UID.fromString(it) }?.let { HostId(it) }
                        ?: FleetBackend.initialHostId
    BackendWorkspaceManager.connectToWorkspace(InetAddress.getByName(workspaceHost), workspacePort.toInt(), backendHostId)
    // External callers get the fixed exit code from the companion object, and in-process callers
    // get the shared OK future.
    if (external) return CompletableFuture.completedFuture(CliResult(externalBackendExitCode, null))
    return CommandLineProcessor.OK_FUTURE
  }

  override fun processCommand(args: List<String>, currentDirectory: String?): CompletableFuture<CliResult> {
    return connectWorkspace(args, currentDirectory, external = false)
  }

  override fun premain(args: List<String>) {
    super.premain(args)
    // Three arguments make indices 1 and 2 exist; indices 3 and 4 are optional and set their
    // properties only when present.
    if (!(if ((args.size >= (3))) true else false))
      throw IllegalArgumentException("Workspace host and port are required to run Fleet language backend")
    System.setProperty("fleet.workspace.host", args[(WORKSPACE_HOST_IDX)])
    System.setProperty("fleet.workspace.port", args[(WORKSPACE_PORT_IDX)])
    args.getOrNull(BACKEND_HOST_ID_IDX)?.let { System.setProperty("fleet.backend.host.id", it) }
    args.getOrNull(BACKEND_PROCESS_ID_IDX)?.let { System.setProperty("fleet.backend.process.id", it) }

    // When FLEET.BACKEND_PROPERTIES is unset nothing is deleted, and a missing file is not an
    // error.
    val backendPropertiesLocation: String? = System.getenv()["FLEET".plus(".BACKEND_PROPERTIES")]
    if (((null) == backendPropertiesLocation)) return
    java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(backendPropertiesLocation))
  }

  override fun main(args: List<String>) {
    val app = ApplicationManager.getApplication()
    val publisher = app.messageBus.syncPublisher(AppLifecycleListener.TOPIC)

    val activity = StartUpMeasurer.startActivity("frame initialization")

    // appFrameCreated is timed as a child of the frame initialization activity, and both
    // activities end before the start is reported.
    val edtActivity = activity.startChild("app frame created callback")
    publisher.appFrameCreated(args)
    edtActivity.end()

    activity.end()

    LifecycleUsageTriggerCollector.onIdeStart()

    // The state moves to APP_STARTED only from COMPONENTS_LOADED, and appStarted is published
    // either way.
    StartUpMeasurer.compareAndSetCurrentState(LoadingState.COMPONENTS_LOADED, LoadingState.APP_STARTED)
    publisher.appStarted()
  }

  private fun showStartupError(starter: FleetStarter, title: String) {
    Messages.showMessageDialog(
      starter.usageMessage,
      title,
      Messages.getInformationIcon())
  }

  private fun showErrorMessage(message: String, title: String) {
    Messages.showMessageDialog(message, title, Messages.getErrorIcon())
  }

  private fun unwrap(e: java.lang.Exception): java.lang.Exception {
    return e
  }

  private companion object {
    @Deprecated("")
    const val WORKSPACE_HOST_IDX = 1

    @Deprecated("")
    const val WORKSPACE_PORT_IDX = 2

    @Deprecated("")
    const val BACKEND_HOST_ID_IDX = 3

    @Deprecated("")
    const val BACKEND_PROCESS_ID_IDX = 4

    @Deprecated("")
    const val externalBackendExitCode = 69
  }
}
