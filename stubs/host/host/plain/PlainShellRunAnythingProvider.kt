// Stands in for a language plugin of the host: "Run Anything" for shell commands: `sh <script>` (or any command line)
// becomes a process task that runs the command in the project's content root; the `*.sh` files under it are offered.
package host.plain

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import fleet.api.codeinsight.ProtocolIcon
import fleet.backend.execution.RunAnythingProvider
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import java.io.File

class PlainShellRunAnythingProvider : RunAnythingProvider {
  override val id: RunAnythingProviderId = RunAnythingProviderId("host.plain.shell")

  override val commandAliases: List<String> = listOf("sh")

  override val icon: ProtocolIcon = ProtocolIcon.Id("run")

  /** The root that the workspace opened: the content root besides the project's base path (its storage folder). */
  private fun Project.root(): File? = ProjectRootManager.getInstance(this).contentRoots.firstOrNull { it.path != basePath }?.let { File(it.path) }

  override fun isApplicable(project: Project): Boolean = project.root() != null

  override fun getCommands(project: Project, pattern: String, maxItems: Int): List<String> {
    val root = project.root()!!
    val scripts = root.walkTopDown().filter { it.isFile && it.name.endsWith(".sh") }
      .map { "sh " + it.relativeTo(root).path }.filter { it.contains(trimCommandAlias(pattern)) }.sorted().toList()
    return if (maxItems < 0) scripts else scripts.take(maxItems)
  }

  override fun getRunTask(project: Project, command: String): RunTask? {
    if (command.isBlank()) return null
    return RunTask(command, TYPE, mapOf("commandLine" to command, "workingDirectory" to project.root()?.path.orEmpty()))
  }

  companion object {
    val TYPE: TaskType = TaskType("process")
  }
}
