/*
 * Handles before-run tasks of an external build system by turning each one into its own run
 * configuration, then asking the ExecutionCommandProvider extensions for that configuration's
 * command.
 */
package fleet.backend.execution

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemBeforeRunTask
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project

import fleet.protocol.run.RunTask

class ExternalSystemBeforeTasksProvider : BeforeTasksCommandProvider {
  override fun getCommandLineForBeforeTask(project: Project, runnerAndConfigurationSettings: RunnerAndConfigurationSettings, beforeTask: BeforeRunTask<*>, isDebug: Boolean): RunTask? {
    // Any other task type, or a failed conversion, gives null; otherwise the providers are tried
    // lazily in the order EP lists them, and the first non-null RunTask is returned without
    // calling the rest.
    return (beforeTask as? ExternalSystemBeforeRunTask)
      ?.let { ExternalSystemUtil.createExternalSystemRunnerAndConfigurationSettings(it.taskExecutionSettings, project, it.taskExecutionSettings.externalSystemId) }
      ?.let { configurationSettings ->
        ExecutionCommandProvider.EP.extensions.asSequence().mapNotNull { it.getCommandLine(configurationSettings) }.firstOrNull()
      }
  }
}
