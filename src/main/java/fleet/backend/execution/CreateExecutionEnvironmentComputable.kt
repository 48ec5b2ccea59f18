/*
 * Builds an execution environment for the given executor and run settings on demand, cast to the
 * caller's type.
 */
package fleet.backend.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.util.Computable

class CreateExecutionEnvironmentComputable<out T>(
  private val myExecutor: Executor,
  private val mySettings: RunnerAndConfigurationSettings,
) : Computable<T?> {
  override fun compute(): T? {
    return try {
      @Suppress("UNCHECKED_CAST")
      ExecutionEnvironmentBuilder.create(myExecutor, mySettings).build() as T
    } catch (e: ExecutionException) {
      BackendRunTaskCollector.logger.debug(e, "cannot create a execution environment for " + mySettings.getName())
      null
    }
  }
}
