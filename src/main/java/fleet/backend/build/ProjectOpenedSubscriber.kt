/*
 * Subscribes the build progress listener to each project as the project manager reports it opened.
 */
package fleet.backend.build

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener

@Suppress("UnstableApiUsage")
class ProjectOpenedSubscriber : ProjectManagerListener {
  override fun projectOpened(project: Project) {
    BackendBuildProgressListener.subscribe(project)
  }
}
