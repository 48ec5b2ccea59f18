// Stands in for the IDE platform: PSI that can be navigated to and presented, elements of the file system, references with several
// targets, and the descriptions of an element (by location: its short name, ...) that its language's providers give.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

interface NavigatablePsiElement : PsiElement, NavigationItem {
  override fun navigate(requestFocus: Boolean) {}
}

interface PsiFileSystemItem : PsiElement {
  val virtualFile: VirtualFile?
}

interface ResolveResult {
  val element: PsiElement?
  val isValidResult: Boolean get() = element != null
}

interface PsiPolyVariantReference : PsiReference {
  fun multiResolve(incompleteCode: Boolean): Array<ResolveResult>
}

/** The file's languages: a file of one language has that as its base. */
class FileViewProvider(private val file: PsiFile) {
  val baseLanguage: Language get() = file.language
  val document: Document? get() = PsiDocumentManager.getInstance(file.project).getDocument(file)
}

abstract class ElementDescriptionLocation

interface ElementDescriptionProvider {
  fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?

  companion object {
    val EP_NAME: ExtensionPointName<ElementDescriptionProvider> = ExtensionPointName.create("com.intellij.elementDescriptionProvider")
  }
}

object ElementDescriptionUtil {
  /** The first description a provider gives, else the element's name (or text). */
  @JvmStatic
  fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String =
    ElementDescriptionProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getElementDescription(element, location) }
    ?: (element as? PsiNamedElement)?.name ?: element.text
}
