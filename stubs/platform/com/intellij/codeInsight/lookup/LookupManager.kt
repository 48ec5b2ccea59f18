// Stands in for the IDE platform: the project service that shows completion lookups in editors.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

abstract class LookupManager {
  abstract fun showLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupEx?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LookupManager = project.getService(LookupManager::class.java)
  }
}
