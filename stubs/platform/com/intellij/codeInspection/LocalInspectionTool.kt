// Stands in for the IDE platform: an inspection that checks one file at a time.
package com.intellij.codeInspection

import com.intellij.psi.PsiFile

abstract class LocalInspectionTool : InspectionProfileEntry() {
  open fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? = null
}
