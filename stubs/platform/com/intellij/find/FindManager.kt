// Stands in for the IDE platform: find and find usages: the project's find manager, the handler that finds an element's usages
// in a scope, and the searcher that turns its findings into usages.
package com.intellij.find

import com.intellij.openapi.project.Project

abstract class FindManager {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): FindManager = project.getService(com.intellij.find.impl.FindManagerImpl::class.java)
  }
}
