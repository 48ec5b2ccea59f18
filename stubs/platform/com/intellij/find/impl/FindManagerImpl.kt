// Stands in for the IDE platform: the project's find manager, with its find usages manager.
package com.intellij.find.impl

import com.intellij.find.FindManager
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.project.Project

class FindManagerImpl(project: Project) : FindManager() {
  val findUsagesManager: FindUsagesManager = FindUsagesManager(project)
}
