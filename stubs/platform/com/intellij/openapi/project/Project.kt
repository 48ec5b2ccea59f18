// Stands in for the IDE platform: a project opened from a folder: the container of its services (a project service takes the project
// as its constructor's argument), with a message bus below the application's.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VirtualFile

class Project(val name: String, val basePath: String?, val baseDir: VirtualFile?) :
  ComponentManager(ApplicationManager.getApplication().messageBus, ApplicationManager.getApplication().projectRegistrations) {
  val isDefault: Boolean get() = false

  val isOpen: Boolean get() = !isDisposed && this in ProjectManager.getInstance().openProjects

  val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())

  /** Settings of a project are not stored, so there is nothing to save. */
  fun save() {}

  override fun toString() = "Project(name=$name, basePath=$basePath)"
}
