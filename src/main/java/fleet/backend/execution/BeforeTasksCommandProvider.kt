/*
 * Declares the extension point through which implementations turn a before-run task of a run
 * configuration into a RunTask command, returning null for tasks they do not handle.
 */
package fleet.backend.execution

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

import fleet.protocol.run.RunTask

interface BeforeTasksCommandProvider {
  fun getCommandLineForBeforeTask(project : Project, runnerAndConfigurationSettings: RunnerAndConfigurationSettings, beforeTask: BeforeRunTask<*>, isDebug: Boolean): RunTask?

  companion object {
    val EP: ExtensionPointName<BeforeTasksCommandProvider> = ExtensionPointName.create("fleet.backend.execution.beforeTasksCommandProvider")
  }
}
