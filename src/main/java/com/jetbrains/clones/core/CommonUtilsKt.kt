/*
 * Provides clone-detection helpers: sliding windows over a list whose summed weight reaches a
 * minimum, base-37 hashes over longs, hash records and AST nodes, and a token hash of either the
 * text or, when anonymized, the type. Private prefix-sum helpers back the windowing.
 */
package com.jetbrains.clones.core

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.psi.impl.source.tree.RecursiveLighterASTNodeWalkingVisitor
import com.intellij.psi.tree.IElementType
import kotlin.ranges.IntRange

fun <T> List<T>.weightedWindow(minWeight: Int, weightBy: (T) -> Int): List<List<T>> {
  val weights = map(weightBy).cumulativeSums()

  // Takes the shortest prefix that reaches minWeight: weights [1,2,3] with minWeight 3 give prefix
  // sums [1,3,6], so the first window is 0..1 and the later ones are 1..2 and 2..2. If no prefix
  // reaches minWeight, the result is empty.
  return (0..size).find { weights.rangeWeight(0..it) >= minWeight }
           ?.let {
             generateSequence(0..it) { range -> weights.extendWindow(minWeight, range) }
               .takeWhile { range -> range.last < size }
               .map(::slice)
               .toList()
           }.orEmpty()
}

fun List<Long>.longHash(): Long {
  var result = 0.toLong()
  for (element in this) {
    // Long overflow wraps, and order matters: [1,2] gives 39 while [2,1] gives 75.
    result = result * 37 + element
  }
  return result
}

fun nodeListHash(node: List<NodeHash>): Long {
  var result = 0.toLong()
  for (element in node) {
    result = result * 37 + element.hash
  }
  return result
}

fun hashOf(node: LighterASTTokenNode, anonymized: Boolean): Long {
  // Anonymized hashing ignores the text, so two identifiers of one token type hash alike.
  return if (anonymized) node.tokenType.hash() else node.text.hashCode().toLong()
}

fun nodeListHash(hasher: LightAstNodeHasher, node: List<LighterASTNode>): Long {
  var result = 0.toLong()
  for (element in node) {
    result = result * 37 + hasher.getHashInfo(element).hash
  }
  return result
}

fun findFirstChildren(
  ast: LighterAST,
  node: LighterASTNode,
  condition: (LighterASTNode) -> Boolean
): List<LighterASTNode> {
  val nodes = arrayListOf<LighterASTNode>()

  object : RecursiveLighterASTNodeWalkingVisitor(ast) {
    public override fun visitNode(element: LighterASTNode) {
      // A matching node is kept and its subtree is skipped, so only the topmost matches are
      // returned.
      if (condition(element)) nodes.add(element)
      else super.visitNode(element)
    }
  }.visitNode(node)
  return nodes
}

internal fun IElementType.hash() = language.id.hashCode() + 37L * debugName.hashCode()

// [0, 1, 2, 3] -> [0, 1, 3, 6]
private fun List<Int>.cumulativeSums(): List<Int> = this.runningReduce { sum, i -> sum + i }

// Indexing problems arise in boundaries
private fun List<Int>.valueAtOrLast(i: Int): Int =
  when {
    i >= 0 && i < size -> this[i]
    i >= size -> lastOrNull() ?: 0
    else -> 0
  }


private fun List<Int>.rangeWeight(range: IntRange): Int = valueAtOrLast(range.last) - valueAtOrLast(range.first - 1)

// We can also add weight to the end too
private fun List<Int>.extendWindow(minWeight: Int, range: IntRange): IntRange =
  when {
    // Drops the first element if the rest still reaches minWeight, else slides both ends, else
    // grows right; a past-end index reads the total and index -1 reads 0.
    rangeWeight(range.first + 1..range.last) >= minWeight -> range.first + 1..range.last
    rangeWeight(range.first + 1..range.last + 1) >= minWeight -> range.first + 1..range.last + 1
    else -> range.first..range.last + 1
  }
