// Stands in for the IDE platform: PSI helpers: the language at an offset, and the elements around an offset from the leaf up.
package com.intellij.psi.util

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiUtilCore {
  /** The language of the leaf at [offset]; the stand-in languages have no injections, so it is the file's. */
  @JvmStatic
  fun getLanguageAtOffset(file: PsiFile, offset: Int): Language = file.findElementAt(offset)?.language ?: file.language
}

/** The leaf at [offset] and its parents up to the file, each with the offset in it. */
fun PsiFile.elementsAroundOffsetUp(offset: Int): Iterator<Pair<PsiElement, Int>> =
  generateSequence(findElementAt(offset)) { if (it is PsiFile) null else it.parent }
    .map { it to offset - it.textRange.startOffset }
    .iterator()
