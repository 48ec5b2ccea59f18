// Stands in for the IDE platform: a before-run task that runs tasks of an external build system.
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.BeforeRunTask
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.project.Project

class ExternalSystemBeforeRunTask(val taskExecutionSettings: ExternalSystemTaskExecutionSettings) : BeforeRunTask<ExternalSystemBeforeRunTask>()

/** A run configuration that runs tasks of an external build system. */
class ExternalSystemRunConfiguration(private val project: Project, val settings: ExternalSystemTaskExecutionSettings) : RunConfiguration {
  override fun getName(): String = settings.taskNames.joinToString(" ")

  override fun getProject(): Project = project

  override fun getBeforeRunTasks(): List<BeforeRunTask<*>> = emptyList()
}
