// Stands in for the IDE platform: where a project keeps the configuration that an external build system imports, and the project of a file.
package com.intellij.openapi.project

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths

object ProjectUtil {
  @JvmStatic
  fun getExternalConfigurationDir(project: Project): Path =
    Paths.get(PathManager.getSystemPath(), "external_build_system", project.locationHash)

  /** The open project whose content holds [file], else the only open project, else null. */
  @JvmStatic
  fun guessProjectForFile(file: VirtualFile): Project? {
    val projects = ProjectManager.getInstance().openProjects
    return projects.firstOrNull { project -> ProjectRootManager.getInstance(project).contentRoots.any { file.path == it.path || file.path.startsWith(it.path + "/") } }
           ?: projects.singleOrNull()
  }
}
