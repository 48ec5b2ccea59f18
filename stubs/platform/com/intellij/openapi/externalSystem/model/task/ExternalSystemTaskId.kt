// Stands in for the IDE platform: the id of a task of an external build system.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.ProjectSystemId

data class ExternalSystemTaskId(val projectSystemId: ProjectSystemId?, val ideProjectId: String)
