/*
 * Wraps one before-run task and its configuration as a function that asks whichever
 * BeforeTasksCommandProvider it is given for that task's RunTask.
 */
package fleet.backend.execution

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project

import fleet.protocol.run.RunTask

internal class BackendRunTaskCollectorBeforeTaskLambda(
  private val project: Project,
  private val substitutedConfiguration: RunnerAndConfigurationSettings,
  private val before: BeforeRunTask<*>,
) : (BeforeTasksCommandProvider) -> RunTask? {
  override fun invoke(beforeTasksProvider: BeforeTasksCommandProvider): RunTask? {
    // Debug mode is fixed off, so providers build the non-debug command; null means this provider
    // does not handle the task.
    return beforeTasksProvider.getCommandLineForBeforeTask(
      project,
      substitutedConfiguration,
      before,
      isDebug = false,
    )
  }
}
