/*
 * Adapts an ExecutionCommandProvider into a function returning the command line for one
 * substituted configuration, with the given before-tasks added to its dependencies.
 */
package fleet.backend.execution

import com.intellij.execution.RunnerAndConfigurationSettings
import fleet.protocol.run.RunTask

internal class ToRunConfigurationFunction(private val substitutedConfiguration: RunnerAndConfigurationSettings,
                                         private val before: List<RunTask>) : (ExecutionCommandProvider) -> RunTask? {
  /**
   * runCatching turns any exception from the provider into null, the same result as a provider
   * returning no command line.
   */
  override fun invoke(it: ExecutionCommandProvider) = kotlin.runCatching {
    val commandLine = it.getCommandLine(substitutedConfiguration)
    // Putting before first makes those tasks come ahead of the command line's own dependencies.
    commandLine?.copy(dependencies = before + commandLine.dependencies)
  }.getOrElse { null }
}
