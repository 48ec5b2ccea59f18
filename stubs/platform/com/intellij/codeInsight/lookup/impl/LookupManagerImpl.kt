// Stands in for the IDE platform: the lookup manager of a headless project: no lookup is shown.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEx
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

open class LookupManagerImpl(val project: Project) : LookupManager() {
  override fun showLookup(editor: Editor, items: Array<LookupElement>, prefix: String, arranger: LookupArranger): LookupEx? = null
}
