// Stands in for the IDE platform: the module whose content roots hold a file (the innermost root's, where roots nest).
package com.intellij.openapi.module

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForFile(file: PsiFile): Module? {
    val path = file.virtualFile.path
    return ModuleManager.getInstance(file.project).modules.flatMap { module ->
      module.contentRoots.filter { path == it.path || path.startsWith(it.path.trimEnd('/') + "/") }.map { module to it.path.length }
    }.maxByOrNull { it.second }?.first
  }

  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? = findModuleForFile(element.containingFile)
}
