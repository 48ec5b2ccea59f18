// Stands in for the IDE platform: a node of a file's syntax tree.
package com.intellij.lang

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

interface ASTNode {
  val elementType: IElementType
  val textRange: TextRange
  val startOffset: Int
  val text: String
  val treeParent: ASTNode?
  val firstChildNode: ASTNode?
  val treeNext: ASTNode?
  val psi: PsiElement

  fun getChildren(filter: Any?): Array<ASTNode>
}

/** The root node of a file, with its lighter AST. */
interface FileASTNode : ASTNode {
  val lighterAST: LighterAST
}
