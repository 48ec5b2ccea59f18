// Stands in for the IDE platform: a language's import optimizer.
package com.intellij.lang

import com.intellij.psi.PsiFile

interface ImportOptimizer {
  fun supports(file: PsiFile): Boolean
  fun processFile(file: PsiFile): Runnable

  companion object {
    private val EP = LanguageExtension<ImportOptimizer>("com.intellij.lang.importOptimizer")

    @JvmStatic
    fun forFile(file: PsiFile): List<ImportOptimizer> = EP.allForLanguage(file.language).filter { it.supports(file) }
  }
}
