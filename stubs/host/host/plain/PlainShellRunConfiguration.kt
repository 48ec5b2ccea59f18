// Stands in for a language plugin of the host: "run this file" for shell scripts: a run configuration type whose
// configurations run one `*.sh` file, made for any place in such a file, and the command that runs it: `sh <file>` in the
// file's folder, as a process task.
package host.plain

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.openapi.project.Project
import fleet.backend.execution.ExecutionCommandProvider
import fleet.protocol.run.RunTask
import java.io.File

class PlainShellRunConfiguration(private val project: Project, val scriptPath: String) : RunConfiguration {
  override fun getName(): String = File(scriptPath).name

  override fun getProject(): Project = project

  override fun getBeforeRunTasks(): List<BeforeRunTask<*>> = emptyList()
}

class PlainShellRunConfigurationProducer : RunConfigurationProducer {
  private fun ConfigurationContext.scriptPath(): String? =
    location?.psiElement?.containingFile?.virtualFile?.path?.takeIf { it.endsWith(".sh") }

  override fun createConfigurationFromContext(context: ConfigurationContext): RunnerAndConfigurationSettings? {
    val project = context.location?.project ?: return null
    return context.scriptPath()?.let { RunnerAndConfigurationSettingsImpl(PlainShellRunConfiguration(project, it)) }
  }

  override fun isConfigurationFromContext(configuration: RunConfiguration, context: ConfigurationContext): Boolean =
    configuration is PlainShellRunConfiguration && configuration.scriptPath == context.scriptPath()
}

class PlainShellExecutionCommandProvider : ExecutionCommandProvider {
  override fun getCommandLine(runnerAndConfigurationSettings: RunnerAndConfigurationSettings): RunTask? {
    val configuration = runnerAndConfigurationSettings.configuration as? PlainShellRunConfiguration ?: return null
    val meta = mapOf("commandLine" to "sh ${configuration.scriptPath}", "workingDirectory" to File(configuration.scriptPath).parent)
    return RunTask(runnerAndConfigurationSettings.name, PlainShellRunAnythingProvider.TYPE, meta)
  }
}
