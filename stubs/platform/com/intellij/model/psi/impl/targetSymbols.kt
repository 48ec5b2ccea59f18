// Stands in for the IDE platform: the symbols at an offset: declared there, or referenced there.
package com.intellij.model.psi.impl

import com.intellij.model.Symbol
import com.intellij.model.psi.PsiSymbolService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference

private fun leavesAt(file: PsiFile, offset: Int): List<PsiElement> =
  listOfNotNull(file.findElementAt(offset), if (offset > 0) file.findElementAt(offset - 1) else null).distinct()

private fun declarationsAt(file: PsiFile, offset: Int): List<PsiElement> = leavesAt(file, offset).mapNotNull { leaf ->
  generateSequence(leaf) { it.parent }.firstOrNull { it is PsiNameIdentifierOwner && it.nameIdentifier == leaf }
}

private fun referencesAt(file: PsiFile, offset: Int): List<PsiReference> =
  leavesAt(file, offset).mapNotNull { leaf -> generateSequence(leaf) { it.parent }.firstNotNullOfOrNull { it.reference } }

/** The symbols declared at [offset] and those referenced there, as found without resolving: declarations, then references. */
fun targetDeclarationAndReferenceSymbols(file: PsiFile, offset: Int): Pair<Collection<Symbol>, Collection<PsiReference>> =
  declarationsAt(file, offset).map { PsiSymbolService.getInstance().asSymbol(it) } to referencesAt(file, offset)

/** The symbols at [offset]: those declared there, else those its reference resolves to. */
fun targetSymbols(file: PsiFile, offset: Int): Collection<Symbol> =
  declarationsAt(file, offset).ifEmpty { referencesAt(file, offset).mapNotNull { it.resolve() } }.map { PsiSymbolService.getInstance().asSymbol(it) }
