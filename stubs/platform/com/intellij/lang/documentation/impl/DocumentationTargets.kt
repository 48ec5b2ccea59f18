// Stands in for the IDE platform: the documentation targets at an offset, and the target that a link in documentation names.
package com.intellij.lang.documentation.impl

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.impl.ImaginaryEditor
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.refactoring.suggested.createSmartPointer

/** The documentation of a PSI element. */
class PsiElementDocumentationTarget(val targetElement: PsiElement) : DocumentationTarget {
  override fun createPointer(): Pointer<out DocumentationTarget> =
    Pointer.delegatingPointer(targetElement.createSmartPointer(), PsiElementDocumentationTarget::class, ::PsiElementDocumentationTarget)

  override fun computePresentation(): TargetPresentation = targetPresentation(targetElement)

  override val navigatable: Navigatable? get() = targetElement as? Navigatable
}

/** The target of the element at [offset]: what it references, or what it declares. */
fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> {
  val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return emptyList()
  val editor = ImaginaryEditor(file.project, document)
  val util = TargetElementUtil.getInstance()
  return listOfNotNull(util.findTargetElement(editor, util.allAccepted, offset)?.let(::PsiElementDocumentationTarget))
}

/** The target that [url] (a `psi_element://` link) names, as seen from the target of [pointer]. */
suspend fun resolveLinkToTarget(pointer: Pointer<out DocumentationTarget>, url: String): Pointer<out DocumentationTarget>? = readAction {
  val context = (pointer.dereference() as? PsiElementDocumentationTarget)?.targetElement ?: return@readAction null
  val link = url.removePrefix(DocumentationManager.PSI_ELEMENT_PROTOCOL)
  DocumentationManager.providersOf(context).firstNotNullOfOrNull {
    it.getDocumentationElementForLink(PsiManager.getInstance(context.project), link, context)
  }?.let { PsiElementDocumentationTarget(it).createPointer() }
}
