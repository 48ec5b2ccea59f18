// Stands in for the IDE platform: references and named declarations of PSI: a reference resolves to the element it names;
// a named element owns the identifier that declares its name.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

interface PsiReference {
  val element: PsiElement

  /** The range of the reference's text within its element. */
  val rangeInElement: TextRange

  val canonicalText: String

  fun resolve(): PsiElement?

  fun isReferenceTo(element: PsiElement): Boolean = resolve() == element
}

interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiNameIdentifierOwner : PsiNamedElement {
  val nameIdentifier: PsiElement?
}
