// Stands in for the IDE platform: a smart pointer to a PSI element: it follows the element's range through edits of its
// document and finds the element of the same kind there in the file's current PSI.
package com.intellij.refactoring.suggested

import com.intellij.model.Pointer
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

interface SmartPsiElementPointer<E : PsiElement> : Pointer<E> {
  val element: E?
  override fun dereference(): E? = element
}

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> {
  val project = project
  val file = containingFile.virtualFile
  val elementClass = javaClass
  val original = this
  val marker = PsiDocumentManager.getInstance(project).getDocument(containingFile)?.createRangeMarker(textRange)
  return object : SmartPsiElementPointer<E> {
    override val element: E?
      get() {
        if (marker == null) return original
        if (!marker.isValid) return null
        val leaf = PsiManager.getInstance(project).findFile(file)?.findElementAt(marker.startOffset) ?: return null
        @Suppress("UNCHECKED_CAST")
        return generateSequence(leaf) { it.parent }.firstOrNull { elementClass.isInstance(it) && it.textRange.startOffset == marker.startOffset } as E?
      }
  }
}
