// Stands in for the IDE platform: a place in a project's code (a PSI element, with its project and module) that a run
// configuration can be made for.
package com.intellij.execution

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

abstract class Location<E : PsiElement> {
  abstract val psiElement: E
  abstract val project: Project
  abstract val module: Module?

  companion object {
    @JvmField
    val DATA_KEY: DataKey<Location<*>> = DataKey.create("Location")
  }
}

class PsiLocation<E : PsiElement>(override val project: Project, override val module: Module?, override val psiElement: E) : Location<E>() {
  constructor(element: E) : this(element.project, ModuleUtilCore.findModuleForPsiElement(element), element)
}
