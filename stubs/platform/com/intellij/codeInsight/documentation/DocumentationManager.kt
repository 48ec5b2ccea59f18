// Stands in for the IDE platform: the documentation of the element at an offset, from its language's providers.
package com.intellij.codeInsight.documentation

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.lang.LanguageExtension
import com.intellij.lang.documentation.DocumentationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class DocumentationManager(private val project: Project) {
  /** The element whose documentation an offset asks for: what is referenced or declared there. */
  fun findTargetElement(editor: Editor, offset: Int, file: PsiFile?, contextElement: PsiElement?): PsiElement? =
    TargetElementUtil.getInstance().let { it.findTargetElement(editor, it.allAccepted, offset) }

  fun generateDocumentation(element: PsiElement, originalElement: PsiElement?, onHover: Boolean): String? =
    providersOf(element).firstNotNullOfOrNull { it.generateDoc(element, originalElement) }

  companion object {
    const val PSI_ELEMENT_PROTOCOL = "psi_element://"

    private val EP = LanguageExtension<DocumentationProvider>("com.intellij.lang.documentationProvider")

    @JvmStatic
    fun getInstance(project: Project): DocumentationManager = project.getService(DocumentationManager::class.java)

    @JvmStatic
    fun providersOf(element: PsiElement): List<DocumentationProvider> = EP.allForLanguage(element.language)
  }
}
