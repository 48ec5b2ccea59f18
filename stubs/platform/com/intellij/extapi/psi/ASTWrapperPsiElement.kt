// Stands in for the IDE platform: the plain PSI element over a node of the syntax tree.
package com.intellij.extapi.psi

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class ASTWrapperPsiElement(override val node: ASTNode) : UserDataHolderBase(), PsiElement {
  override val parent: PsiElement? get() = node.treeParent?.psi

  override val containingFile: PsiFile
    get() = generateSequence(node) { it.treeParent }.last().psi as PsiFile

  override fun toString() = "${javaClass.simpleName}(${node.elementType})"
}
