// Stands in for the IDE platform: what one start of a run configuration is made of (the executor and the configuration).
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val executor: Executor, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?, val project: Project)

class ExecutionEnvironmentBuilder(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
  fun build(): ExecutionEnvironment = ExecutionEnvironment(executor, settings, settings.configuration.project)

  companion object {
    /** Every configuration can be run by every executor here, so a builder is always made. */
    @JvmStatic
    fun create(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder = ExecutionEnvironmentBuilder(executor, settings)

    @JvmStatic
    fun createOrNull(executor: Executor, settings: RunnerAndConfigurationSettings): ExecutionEnvironmentBuilder? = create(executor, settings)
  }
}
