// Stands in for the IDE platform: a listener of a project's roots changes, and its event.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import java.util.EventListener
import java.util.EventObject

interface ModuleRootListener : EventListener {
  fun beforeRootsChange(event: ModuleRootEvent) {}
  fun rootsChanged(event: ModuleRootEvent) {}
}

class ModuleRootEvent(project: Project) : EventObject(project) {
  val project: Project get() = source as Project
}
