// Stands in for the IDE platform: the id of an external build system (for example MAVEN).
package com.intellij.openapi.externalSystem.model

data class ProjectSystemId(val id: String)
