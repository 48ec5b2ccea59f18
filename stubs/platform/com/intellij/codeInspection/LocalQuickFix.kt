// Stands in for the IDE platform: a fix offered with a problem.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project

interface LocalQuickFix {
  fun getFamilyName(): String

  fun getName(): String = getFamilyName()

  fun applyFix(project: Project, descriptor: ProblemDescriptor)

  fun startInWriteAction(): Boolean = true
}
