// Stands in for the IDE platform: a project's settings store, kept in the `.idea` folder of its base directory.
package com.intellij.project

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

class ProjectStore(private val project: Project) {
  val directoryStorePath: Path? get() = project.basePath?.let { Paths.get(it, ".idea") }
}

val Project.stateStore: ProjectStore get() = ProjectStore(this)
