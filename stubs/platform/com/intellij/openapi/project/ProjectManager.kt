// Stands in for the IDE platform: the manager of the open projects.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

/**
 * getInstance fetches the application service registered for this class.
 */
abstract class ProjectManager {
  abstract val openProjects: Array<Project>

  abstract fun loadAndOpenProject(path: String): Project?

  abstract fun closeAndDispose(project: Project): Boolean

  companion object {
    @JvmField
    val TOPIC: Topic<ProjectManagerListener> = Topic("Project open and close events", ProjectManagerListener::class.java)

    @JvmStatic
    fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
  }
}
