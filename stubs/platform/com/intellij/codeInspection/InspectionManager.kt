// Stands in for the IDE platform: creates the problem descriptors of a project's inspections.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class InspectionManager(val project: Project) {
  /**
   * This stub drops onTheFly, unlike the platform's descriptor, which keeps it.
   */
  fun createProblemDescriptor(
    element: PsiElement,
    rangeInElement: TextRange?,
    descriptionTemplate: String,
    highlightType: ProblemHighlightType,
    onTheFly: Boolean,
    vararg fixes: LocalQuickFix,
  ): ProblemDescriptor = ProblemDescriptorBase(element, rangeInElement, descriptionTemplate, arrayOf(*fixes), highlightType)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): InspectionManager = project.getService(InspectionManager::class.java)
  }
}
