package fleet.backend.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import fleet.api.codeinsight.ProtocolIcon
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask

/**
 * Interface for extension point of providers of functionality for "Run Anything" command.
 */
interface RunAnythingProvider {

  val id: RunAnythingProviderId

  fun isApplicable(project: Project): Boolean

  val commandAliases: List<String>

  /** Strips the first alias (followed by a space) that the command line starts with. */
  fun RunAnythingProvider.trimCommandAlias(commandLine: String): String {
    // Only an alias followed by a space matches, and earlier aliases win. With aliases ["run"],
    // "run test" becomes "test", but a bare "run" is returned unchanged.
    return commandAliases.find { alias -> commandLine.startsWith("$alias ") }
             ?.let { alias -> commandLine.removePrefix("$alias ") }
           ?: commandLine
  }

  val icon: ProtocolIcon

  fun getCommands(project: Project, pattern: String, maxItems: Int = -1): List<String>

  fun getRunTask(project: Project, command: String): RunTask?

  companion object {
    // Providers register under this exact name string.
    val EP: ExtensionPointName<RunAnythingProvider> =
      ExtensionPointName.create<RunAnythingProvider>("fleet.backend.execution.runAnythingProvider")
  }
}
