// Stands in for the IDE platform: the run configuration of an external build system's tasks.
package com.intellij.openapi.externalSystem.util

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.project.Project

/**
 * Builds run settings for the tasks, or null when none are listed; the system id goes unused here,
 * unlike the platform, which picks the configuration type by it.
 */
object ExternalSystemUtil {
  @JvmStatic
  fun createExternalSystemRunnerAndConfigurationSettings(settings: ExternalSystemTaskExecutionSettings, project: Project,
                                                         externalSystemId: ProjectSystemId): RunnerAndConfigurationSettings? =
    if (settings.taskNames.isEmpty()) null else RunnerAndConfigurationSettingsImpl(ExternalSystemRunConfiguration(project, settings))
}
