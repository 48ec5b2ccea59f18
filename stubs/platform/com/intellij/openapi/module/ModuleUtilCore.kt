// Stands in for the IDE platform: the module whose content roots hold a file.
package com.intellij.openapi.module

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForFile(file: PsiFile): Module? {
    val path = file.virtualFile.path
    return ModuleManager.getInstance(file.project).modules.firstOrNull { module ->
      module.contentRoots.any { path == it.path || path.startsWith(it.path.trimEnd('/') + "/") }
    }
  }

  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? = findModuleForFile(element.containingFile)
}
