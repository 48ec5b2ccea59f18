// Stands in for the IDE platform: a node of a file's syntax tree over the file's text: a leaf (token) or a composite with
// children. Its PSI element is created on first use by the language's parser definition.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.ASTNode
import com.intellij.lang.FileASTNode
import com.intellij.lang.LighterAST
import com.intellij.lang.TreeBackedLighterAST
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

open class TreeElement(
  override val elementType: IElementType,
  override val startOffset: Int,
  private val endOffset: Int,
  private val fileText: CharSequence,
  val childList: List<TreeElement>,
) : ASTNode {
  override var treeParent: TreeElement? = null
    internal set
  override var treeNext: TreeElement? = null
    internal set

  /** Creates the PSI element of a node; set by the file that owns the tree. */
  internal var psiFactory: ((TreeElement) -> PsiElement)? = null
  private var psiElement: PsiElement? = null

  init {
    childList.forEachIndexed { i, child ->
      child.treeParent = this
      child.treeNext = childList.getOrNull(i + 1)
    }
  }

  override val textRange: TextRange get() = TextRange(startOffset, endOffset)
  override val text: String get() = fileText.subSequence(startOffset, endOffset).toString()
  override val firstChildNode: ASTNode? get() = childList.firstOrNull()

  override val psi: PsiElement
    @Synchronized get() = psiElement ?: root().psiFactory!!(this).also { psiElement = it }

  internal fun setPsi(element: PsiElement) {
    psiElement = element
  }

  private fun root(): TreeElement = generateSequence(this) { it.treeParent }.last()

  override fun getChildren(filter: Any?): Array<ASTNode> = childList.toTypedArray()

  /** The leaf that holds the offset. */
  fun findLeafElementAt(offset: Int): TreeElement? {
    if (offset < startOffset || offset >= endOffset) return null
    if (childList.isEmpty()) return this
    return childList.firstNotNullOfOrNull { it.findLeafElementAt(offset) }
  }

  override fun toString() = "$elementType$textRange"
}

class FileElement(type: IElementType, fileText: CharSequence, children: List<TreeElement>) :
  TreeElement(type, 0, fileText.length, fileText, children), FileASTNode {
  override val lighterAST: LighterAST by lazy { TreeBackedLighterAST(this) }
}
