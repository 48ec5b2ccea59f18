// Stands in for the IDE platform: helpers of Swing trees.
package com.intellij.util.ui.tree

import javax.swing.JTree

object TreeUtil {
  /** The nodes of [tree]'s model, depth first from the root. */
  @JvmStatic
  fun treeTraverser(tree: JTree): Iterable<Any> {
    val model = tree.model
    fun walk(node: Any): Sequence<Any> = sequenceOf(node) + (0 until model.getChildCount(node)).asSequence().flatMap { walk(model.getChild(node, it)) }
    return model.root?.let { walk(it).toList() } ?: emptyList()
  }
}
