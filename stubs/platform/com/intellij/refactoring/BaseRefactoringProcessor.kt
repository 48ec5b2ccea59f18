// Stands in for the IDE platform: a refactoring: it finds its usages, checks them, then changes the code.
package com.intellij.refactoring

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.usageView.UsageInfo

abstract class BaseRefactoringProcessor(protected val myProject: Project) {
  abstract fun findUsages(): Array<UsageInfo>

  protected abstract fun performRefactoring(usages: Array<UsageInfo>)

  /** False stops the refactoring; the usages may be replaced in [refUsages]. */
  open fun preprocessUsages(refUsages: Ref<Array<UsageInfo>>): Boolean = true

  fun executeEx(usages: Array<UsageInfo>) = performRefactoring(usages)
}
