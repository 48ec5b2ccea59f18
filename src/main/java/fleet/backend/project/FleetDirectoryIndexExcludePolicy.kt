/*
 * Tells the IDE's directory index which URLs to leave out for a project: a .fleet/fsd folder under
 * each content root, followed by the directories held in the project's
 * ExcludedDirectoriesFromSettings service.
 */
package fleet.backend.project

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy

class FleetDirectoryIndexExcludePolicy(val project: Project) : DirectoryIndexExcludePolicy {
  override fun getExcludeUrlsForProject(): Array<String> {
    if (project.isDefault) {
      return emptyArray()
    }
    else {
      val result = (ProjectRootManager.getInstance(project).contentRoots.map { "${it.url}/.fleet/fsd" } +
                    (project.service<ExcludedDirectoriesFromSettings>().excludedDirectories)).toTypedArray()
      if (logger.isTraceEnabled) {
        logger.trace("getting excluded urls: ${result.asList()} ")
      }
      return result
    }
  }

}
