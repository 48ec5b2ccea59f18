// Stands in for the IDE platform: go to declaration: the targets of the reference at an offset, what they resolve to.
package com.intellij.codeInsight.navigation.actions

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiPolyVariantReference

object GotoDeclarationAction {
  @JvmStatic
  fun findAllTargetElements(project: Project, editor: Editor, offset: Int): Array<PsiElement> {
    val reference = TargetElementUtil.findReference(editor, offset) ?: return emptyArray()
    return if (reference is PsiPolyVariantReference) reference.multiResolve(false).mapNotNull { it.element }.toTypedArray()
    else listOfNotNull(reference.resolve()).toTypedArray()
  }
}

/** What a Ctrl-hover at an offset shows: the ranges that would be underlined, and whether they lead somewhere. */
class CtrlMouseData(val ranges: List<TextRange>, val isNavigatable: Boolean)

object GotoDeclarationOrUsageHandler2 {
  /** The reference's range at [offset], navigatable when it resolves. */
  @JvmStatic
  fun getCtrlMouseData(editor: Editor, file: PsiFile, offset: Int): CtrlMouseData? {
    val reference = TargetElementUtil.findReference(editor, offset) ?: return null
    val start = reference.element.textRange.startOffset
    val range = TextRange(start + reference.rangeInElement.startOffset, start + reference.rangeInElement.endOffset)
    return CtrlMouseData(listOf(range), reference.resolve() != null)
  }
}

/** Gives the declarations of the type of a symbol (a variable's type, a function's return type, ...). */
interface TypeDeclarationProvider {
  fun getSymbolTypeDeclarations(symbol: PsiElement): Array<PsiElement>?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<TypeDeclarationProvider> = ExtensionPointName.create("com.intellij.typeDeclarationProvider")
  }
}

interface TypeDeclarationPlaceAwareProvider : TypeDeclarationProvider {
  fun getSymbolTypeDeclarations(symbol: PsiElement, editor: Editor?, offset: Int): Array<PsiElement>?
}
