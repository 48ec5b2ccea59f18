// Stands in for the IDE platform: a project's roots manager that makes roots changes: the change runs between the
// before and after notifications of ProjectTopics.PROJECT_ROOTS.
package com.intellij.openapi.roots.ex

import com.intellij.ProjectTopics
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ModuleRootEvent

class ProjectRootManagerEx(private val project: Project) {
  fun makeRootsChange(runnable: Runnable, info: RootsChangeRescanningInfo) {
    val publisher = project.messageBus.syncPublisher(ProjectTopics.PROJECT_ROOTS)
    publisher.beforeRootsChange(ModuleRootEvent(project))
    runnable.run()
    publisher.rootsChanged(ModuleRootEvent(project))
  }

  companion object {
    @JvmStatic
    fun getInstanceEx(project: Project): ProjectRootManagerEx = project.getService(ProjectRootManagerEx::class.java)
  }
}
