// Stands in for the IDE platform: optimize imports: runs the file's language's import optimizers on it.
package com.intellij.codeInsight.actions

import com.intellij.lang.ImportOptimizer
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class OptimizeImportsProcessor(private val project: Project, private val file: PsiFile) {
  fun runWithoutProgress() {
    ImportOptimizer.forFile(file).forEach { it.processFile(file).run() }
  }
}
