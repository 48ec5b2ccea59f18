/*
 * Declares the extension point that converts a run configuration into a RunTask command, with a
 * default that derives a smaller TaskDescriptor from that command.
 */
package fleet.backend.execution

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.extensions.ExtensionPointName

import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskDescriptor

interface ExecutionCommandProvider {
  fun getCommandLine(runnerAndConfigurationSettings: RunnerAndConfigurationSettings): RunTask?
  fun getCommandDescriptor(runnerAndConfigurationSettings: RunnerAndConfigurationSettings): TaskDescriptor? {
    // Builds the full command and keeps only its title and type; if getCommandLine returns null,
    // this returns null too.
    return getCommandLine(runnerAndConfigurationSettings)?.let { TaskDescriptor(it.title, it.type) }
  }
  companion object {
    val EP: ExtensionPointName<ExecutionCommandProvider> = ExtensionPointName.create("fleet.backend.execution.executionCommandProvider")
  }
}
