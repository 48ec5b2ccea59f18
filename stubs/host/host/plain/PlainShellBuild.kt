// Stands in for the host's build tool: a content root that holds a build script `build.sh` is built when its project opens
// (and again on the launcher's `build` command): the script runs as a process in the root (`sh build.sh`), and the build's
// start, its output (through the descriptor's process handler) and its end (success on exit code 0, else a failure with the
// exit code) are published to the project's sync view.
package host.plain

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.SyncViewManager
import com.intellij.build.events.Failure
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.SuccessResult
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.startup.StartupActivity
import java.io.File

class PlainShellBuild : StartupActivity {
  override fun runActivity(project: Project) {
    scriptRoots(project).forEach { build(project, it) }
  }

  companion object {
    const val SCRIPT = "build.sh"

    /** The content roots of [project] that hold the build script. */
    fun scriptRoots(project: Project): List<File> =
      ProjectRootManager.getInstance(project).contentRoots.map { File(it.path) }.filter { File(it, SCRIPT).isFile }

    /** Starts the build of [root] and returns; its end is published when the script's process ends. */
    fun build(project: Project, root: File) {
      val view = project.getService(SyncViewManager::class.java)
      val buildId = Any()
      val handler = OSProcessHandler(ProcessBuilder("sh", SCRIPT).directory(root).start())
      val descriptor = DefaultBuildDescriptor(buildId, SCRIPT, root.path, System.currentTimeMillis()).apply { processHandler = handler }
      view.onEvent(buildId, StartBuildEvent(descriptor, "$SCRIPT started"))
      handler.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) {
          val result = if (event.exitCode == 0) SuccessResult() else FailureResult(listOf(Failure("$SCRIPT exited with code ${event.exitCode}", null)))
          view.onEvent(buildId, FinishBuildEvent(buildId, "$SCRIPT finished", result))
        }
      })
      handler.startNotify()
    }
  }
}
