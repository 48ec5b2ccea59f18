// Stands in for the IDE platform: where a project keeps the configuration that an external build system imports.
package com.intellij.openapi.project

import com.intellij.openapi.application.PathManager
import java.nio.file.Path
import java.nio.file.Paths

object ProjectUtil {
  @JvmStatic
  fun getExternalConfigurationDir(project: Project): Path =
    Paths.get(PathManager.getSystemPath(), "external_build_system", project.locationHash)
}
