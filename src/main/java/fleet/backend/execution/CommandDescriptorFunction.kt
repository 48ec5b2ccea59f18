/*
 * Turns an ExecutionCommandProvider into a TaskDescriptor for the substituted configuration, or
 * null when that fails.
 */
package fleet.backend.execution

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.progress.ProcessCanceledException
import fleet.protocol.run.TaskDescriptor

internal class CommandDescriptorFunction(
  private val receiver: RunnerAndConfigurationSettings,
  private val substitutedConfiguration: RunnerAndConfigurationSettings,
) : Function1<ExecutionCommandProvider?, TaskDescriptor?> {
  override fun invoke(t: ExecutionCommandProvider?): TaskDescriptor? {
    return runCatching { t!!.getCommandDescriptor(substitutedConfiguration) }.onFailure {
      // Cancellation is rethrown so it keeps propagating; other errors, including a null provider
      // hitting the non-null assertion, are logged and become null.
      if (it !is ProcessCanceledException) {
        BackendRunTaskCollector.logger.warn(it, it.toString())
      } else {
        throw it
      }
    }.getOrNull()
  }
}
