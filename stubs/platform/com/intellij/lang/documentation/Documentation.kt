// Stands in for the IDE platform: documentation: a language's provider (the documentation of an element, the element a link
// names) and the target of a documentation request.
package com.intellij.lang.documentation

import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

interface DocumentationProvider {
  fun generateDoc(element: PsiElement, originalElement: PsiElement?): String? = null
  fun getDocumentationElementForLink(psiManager: PsiManager, link: String, context: PsiElement): PsiElement? = null
}

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>
  fun computePresentation(): TargetPresentation
  val navigatable: Navigatable? get() = null
}
