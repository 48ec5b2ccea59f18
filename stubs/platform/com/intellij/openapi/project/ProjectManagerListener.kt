// Stands in for the IDE platform: the listener of projects opening and closing.
package com.intellij.openapi.project

interface ProjectManagerListener {
  fun projectOpened(project: Project) {}

  fun projectClosing(project: Project) {}

  fun projectClosed(project: Project) {}
}
