// Stands in for the IDE platform: the tasks of an external build system to run, in which project of it.
package com.intellij.openapi.externalSystem.model.execution

import com.intellij.openapi.externalSystem.model.ProjectSystemId

class ExternalSystemTaskExecutionSettings(val externalSystemId: ProjectSystemId, val externalProjectPath: String, val taskNames: List<String>)
