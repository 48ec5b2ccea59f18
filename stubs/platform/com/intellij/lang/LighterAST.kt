// Stands in for the IDE platform: the lighter AST: a read-only view of a syntax tree by plain nodes.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

interface LighterASTNode {
  val tokenType: IElementType
  val startOffset: Int
  val endOffset: Int
}

interface LighterASTTokenNode : LighterASTNode {
  val text: CharSequence
}

/**
 * Here charTable is the file's text, unlike the platform, where the constructor takes a CharTable
 * that interns token text.
 */
abstract class LighterAST(val charTable: CharSequence) {
  abstract val root: LighterASTNode

  abstract fun getParent(node: LighterASTNode): LighterASTNode?

  abstract fun getChildren(parent: LighterASTNode): List<LighterASTNode>
}

/** The lighter AST over an AST: each node stands for one AST node. */
class TreeBackedLighterAST(private val file: FileASTNode) : LighterAST(file.text) {
  override val root: LighterASTNode get() = wrap(file)

  override fun getParent(node: LighterASTNode): LighterASTNode? = unwrap(node).treeParent?.let { wrap(it) }

  override fun getChildren(parent: LighterASTNode): List<LighterASTNode> = unwrap(parent).getChildren(null).map { wrap(it) }

  private open class NodeWrapper(val node: ASTNode) : LighterASTNode {
    override val tokenType: IElementType get() = node.elementType
    override val startOffset: Int get() = node.startOffset
    override val endOffset: Int get() = node.textRange.endOffset
    override fun equals(other: Any?) = other is NodeWrapper && other.node == node
    override fun hashCode() = node.hashCode()
    override fun toString() = node.toString()
  }

  private class TokenWrapper(node: ASTNode) : NodeWrapper(node), LighterASTTokenNode {
    override val text: CharSequence get() = node.text
  }

  companion object {
    @JvmStatic
    fun wrap(node: ASTNode): LighterASTNode = if (node.firstChildNode == null && node !is FileASTNode) TokenWrapper(node) else NodeWrapper(node)

    @JvmStatic
    fun unwrap(node: LighterASTNode): ASTNode = (node as NodeWrapper).node
  }
}
