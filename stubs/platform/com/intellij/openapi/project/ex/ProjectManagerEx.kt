// Stands in for the IDE platform: the project manager: a folder opens as a project named after it, with one module whose content
// root is that folder, configured by the opener's beforeOpen before the project counts as open; once the listeners have heard that it
// opened, the post-startup activities run; opening an open folder gives its project.
package com.intellij.openapi.project.ex

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

open class ProjectManagerEx : ProjectManager() {
  private val projects = CopyOnWriteArrayList<Project>()

  override val openProjects: Array<Project> get() = projects.toTypedArray()

  override fun loadAndOpenProject(path: String): Project? = openProject(Paths.get(path))

  fun openProject(path: Path, beforeOpen: (Project) -> Unit = {}): Project? {
    val dir = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path.toAbsolutePath().normalize())
    if (dir == null || !dir.isDirectory) return null
    synchronized(projects) {
      projects.firstOrNull { it.baseDir == dir }?.let { return it }
      val project = Project(dir.name, dir.path, dir)
      ModuleManager.getInstance(project).newModule(dir.name, dir)
      beforeOpen(project)
      LocalFileSystem.getInstance().addRootToWatch(dir.path, true)
      projects.add(project)
      Disposer.register(ApplicationManager.getApplication(), project)
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
      StartupActivity.POST_STARTUP_ACTIVITY.forEachExtensionSafe { it.runActivity(project) }
      return project
    }
  }

  override fun closeAndDispose(project: Project): Boolean {
    if (!projects.contains(project)) return false
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC)
    publisher.projectClosing(project)
    projects.remove(project)
    Disposer.dispose(project)
    publisher.projectClosed(project)
    return true
  }

  fun forceCloseProject(project: Project): Boolean = closeAndDispose(project)

  fun saveAndForceCloseProject(project: Project): Boolean {
    project.save()
    return closeAndDispose(project)
  }

  companion object {
    @JvmStatic
    fun getInstanceEx(): ProjectManagerEx = getInstance() as ProjectManagerEx
  }
}
