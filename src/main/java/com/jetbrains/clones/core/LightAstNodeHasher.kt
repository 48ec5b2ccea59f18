package com.jetbrains.clones.core

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.jetbrains.clones.languagescope.DuplicateScope

/**
 * Hashes the subtrees of a lighter AST as the scope sees them: noise is left out, a token hashes by its text or, when the
 * scope anonymizes it, by its type alone; a composite hashes by its type and its significant children in order.
 */
open class LightAstNodeHasher(val ast: LighterAST, val scope: DuplicateScope) {
  private val hashes = HashMap<LighterASTNode, NodeHash>()

  fun significantChildren(node: LighterASTNode): List<LighterASTNode> = ast.getChildren(node).filterNot { scope.isNoise(ast, it) }

  fun getHashInfo(node: LighterASTNode): NodeHash = hashes[node] ?: computeHash(node).also { hashes[node] = it }

  private fun computeHash(node: LighterASTNode): NodeHash {
    val weight = scope.weightOf(ast, node)
    if (node is LighterASTTokenNode) return NodeHash(hashOf(node, isAnonymized(node)), weight)
    val children = significantChildren(node).map { getHashInfo(it) }
    return NodeHash(node.tokenType.hash() * 31 + nodeListHash(children), weight + children.sumOf { it.weight })
  }

  /** True when the token counts by its type only (for example any identifier matches any other). */
  protected open fun isAnonymized(token: LighterASTTokenNode): Boolean = false
}
