/*
 * Builds an ExecutionEnvironment for one executor and settings pair, logging a warning and
 * yielding null when the builder throws ExecutionException.
 */
package fleet.backend.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.util.Computable

class ToRunConfigurationComputable<T>(private val executor: Executor, private val settings: RunnerAndConfigurationSettings):Computable<T> {
  override fun compute(): T {
    // The whole try expression, environment or null, is cast to T without a check, so callers must
    // pick a nullable T that fits ExecutionEnvironment.
    @Suppress("UNCHECKED_CAST")
    return try {
      ExecutionEnvironmentBuilder.create(executor, settings).build()
    }
    catch (e: ExecutionException) {
      BackendRunTaskCollector.logger.warn(e, "cannot create a execution environment for ${settings.name}")
      null
    } as T
  }
}
