/*
 * Runs commands on a remote Fleet host through its exec service and removes this environment's
 * temp directory from that host on shutdown. createProcess reads the command, environment and
 * working directory, starts the process through the exec service for hostId, and returns it as a
 * blocking Process. Each started process is destroyed when the environment's coroutine scope
 * completes. Upload volumes share that scope, the host and the temp root, and shutdown cancels the
 * scope before deleting the temp root.
 */
package fleet.backend.target

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.SelfKiller
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import fleet.api.EnvironmentOpts
import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApiProcess
import fleet.api.exec.process
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.runBlocking
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

internal class FleetExecApiTargetEnvironment(
  private val coroutineScope: CoroutineScope,
  val hostId: HostId,
  private val tempRoot: ProtocolPath,
  private val localMode: Boolean,
  request: FleetExecApiTargetEnvironmentRequest,
) : TargetEnvironment(request) {
  /**
   * Read once at construction; createProcess uses it to send EnvironmentOpts.Merge when true and
   * EnvironmentOpts.Replace when false.
   */
  private val mergeEnvironmentVariables = request.getConfiguration().mergeEnvironmentVariables

  override val targetPlatform: TargetPlatform = request.targetPlatform

  /**
   * Builds one FleetUploadableVolume per upload root, passing the temp root as a joined string.
   */
  override val uploadVolumes: Map<UploadRoot, UploadableVolume> =
    request.uploadVolumes.associateWith { uploadRoot: UploadRoot ->
      FleetUploadableVolume(coroutineScope, hostId, tempRoot.joinToString(), localMode, uploadRoot, request.targetOs, request.getConfiguration().targetMapper)
    }

  /**
   * Any failure in these steps, such as a service lookup timeout, is rethrown as an
   * ExecutionException.
   */
  override fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process {
    try {
      val commands = commandLine.collectCommandsSynchronously()
      val environment = commandLine.environmentVariables
      val workingDirectory = commandLine.workingDirectory
      // Blocks the calling thread in the scope's context until the remote process has started,
      // then returns the wrapped process.
      return runBlocking(coroutineScope.coroutineContext) {
        if (log.isTraceEnabled) {
          log.trace("running process on remote target ($hostId): ${commands.joinToString(" ")} in directory ${commandLine.workingDirectory}")
        }

        val connection = globalFleetConnection
        // Waits for the exec service on hostId, subject to a timeout, and starts the commands as
        // an argument list.
        val process: ExecApiProcess = connection.waitForServiceWithTimeout(ExecApi::class, hostId).process(commands.toList()) {
          this.environment = when {
            mergeEnvironmentVariables -> EnvironmentOpts.Merge(environment)
            else -> EnvironmentOpts.Replace(environment)
          }
          this.workingDirectory = workingDirectory
        }
        // The blocking form is a java.lang.Process, so callers can use its usual stream and wait
        // methods.
        val blockingProcess = process.toBlocking()
        // Destroy the remote process once the environment's scope completes.
        coroutineScope.coroutineContext.job.invokeOnCompletion {
          blockingProcess.destroy()
        }
        // The wrapper adds SelfKiller to the returned process.
        return@runBlocking SelfKillingProcess(blockingProcess)
      }
    }
    catch (e: Throwable) {
      throw ExecutionException("Cannot run command ${commandLine.getCommandPresentation(this)} in directory ${commandLine.workingDirectory}", e)
    }
  }

  /**
   * The scope is cancelled before the temp root is deleted on the host, so the destroy handlers
   * from createProcess run as the scope completes.
   */
  override fun shutdown() {
    coroutineScope.cancel()
    runBlocking(globalFleetConnection) { connection ->
      connection.waitForServiceWithTimeout(FsApi::class, hostId).delete(tempRoot, true)
    }
  }

  companion object {
    internal val log: KLogger = KLoggers.logger(FleetExecApiTargetEnvironment::class)
  }

  /**
   * Forwards the stream, wait, exit value and destroy calls to the wrapped process and adds
   * SelfKiller.
   */
  private class SelfKillingProcess(val process: Process) : Process(), SelfKiller {
    override fun getOutputStream(): OutputStream = process.outputStream
    override fun getInputStream(): InputStream = process.inputStream
    override fun getErrorStream(): InputStream = process.errorStream
    override fun waitFor(): Int = process.waitFor()
    override fun exitValue(): Int = process.exitValue()
    override fun destroy() {
      process.destroy()
    }
  }
}
