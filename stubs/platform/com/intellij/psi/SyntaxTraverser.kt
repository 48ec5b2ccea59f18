// Stands in for the IDE platform: a depth-first traverser over syntax trees: expandAndFilter drops a node with its subtree,
// filter drops only the node from the result.
package com.intellij.psi

import com.intellij.lang.ASTNode

class SyntaxTraverser<T> private constructor(
  private val children: (T) -> List<T>,
  private val roots: List<T>,
  private val expand: (T) -> Boolean,
  private val keep: (T) -> Boolean,
) : Iterable<T> {
  fun withRoot(root: T?): SyntaxTraverser<T> = SyntaxTraverser(children, listOfNotNull(root), expand, keep)

  fun expandAndFilter(condition: (T) -> Boolean): SyntaxTraverser<T> =
    SyntaxTraverser(children, roots, { expand(it) && condition(it) }, keep)

  fun filter(condition: (T) -> Boolean): SyntaxTraverser<T> = SyntaxTraverser(children, roots, expand, { keep(it) && condition(it) })

  override fun iterator(): Iterator<T> = sequence {
    val stack = ArrayDeque(roots.reversed())
    while (stack.isNotEmpty()) {
      val node = stack.removeLast()
      if (!expand(node)) continue
      if (keep(node)) yield(node)
      children(node).asReversed().forEach { stack.addLast(it) }
    }
  }.iterator()

  companion object {
    @JvmStatic
    fun astTraverser(): SyntaxTraverser<ASTNode> = SyntaxTraverser({ it.getChildren(null).toList() }, emptyList(), { true }, { true })
  }
}
