/*
 * Finds clones of a file's code by turning the index's groups of same-hash fragments into clone
 * candidates. Candidates that share a parent node are merged with uniteTextRanges, and candidates
 * without a parent are kept as they are. The results are then filtered: path aliases of the same
 * file are dropped, the scope may drop or change each clone, light fragments are removed, and
 * clones nested in others are removed.
 */
package com.jetbrains.clones.core

import com.intellij.lang.ASTNode
import com.intellij.lang.TreeBackedLighterAST
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.SmartList
import com.jetbrains.clones.core.postprocessing.uniteTextRanges
import com.jetbrains.clones.index.HashFragmentIndex
import com.jetbrains.clones.languagescope.DuplicateScope
import com.jetbrains.clones.structures.CodeFragmentClone
import com.jetbrains.clones.structures.FileCodeFragment
import com.jetbrains.clones.structures.TextClone

class DuplicateAnalyzer(private val scope: DuplicateScope) {
  fun searchDuplicates(file: PsiFile, minCloneSize: Int): List<TextClone> {
    val pairs = arrayListOf<CodeFragmentClone>()
    // Each range is a group of fragments from the index; only fragments in this file become main
    // fragments.
    HashFragmentIndex.findTextRangesInFile(file).forEach { range ->
      pairs.addAll(collectFragmentClones(file.virtualFile, range))
    }

    // A parentNodeId of 0 marks an orphan, which skips merging.
    val (orphanClones, groups) = splitByParentNode(pairs.filter { it.duplicates.isNotEmpty() })
    val sequentialClones = groups.flatMap { group -> uniteTextRanges(group) }
      .filter { it.main.codeFragment.nodeRange.first != it.main.codeFragment.nodeRange.last }

    val mergedClones: List<TextClone> = sequentialClones.plus(orphanClones).map(CodeFragmentClone::asTextClone)

    return mergedClones
      .filterNot(::hasNoOtherFileAliases)
      .mapNotNull { scope.processDuplicate(file.project, it) }
      .filter { getFragmentWeight(file, it.main.range) >= minCloneSize }
      .distinctBy { it.main.range }.let { clones -> // TODO: Poorly optimized
        clones.filter { thisClone -> clones.none { isNestedClone(thisClone, it) } }
      }
  }

  private fun isNestedClone(thisClone: TextClone, other: TextClone) =
    other.main.range.contains(thisClone.main.range) && other.main.range != thisClone.main.range

  private fun collectFragmentClones(
    file: VirtualFile,
    fragments: List<FileCodeFragment>
  ) = fragments
    .filter { it.file == file }
    .map { fragment ->
      val duplicates = fragments
        .filterNot { other ->
          fragment.file == other.file &&
              fragment.codeFragment.textRange.intersects(other.codeFragment.textRange)
        }
      CodeFragmentClone(fragment, duplicates)
    }

  private fun hasNoOtherFileAliases(textClone: TextClone): Boolean {
    val canonicalPath = textClone.main.file.canonicalPath
    val path = textClone.main.file.path
    // True when every duplicate is the same file reached through a different path, such as a
    // symbolic link.
    return textClone.duplicates.all { duplicate ->
      duplicate.file.canonicalPath == canonicalPath && duplicate.file.path != path
    }
  }

  // Pick orphans and group out duplicates by parent
  private fun splitByParentNode(
    clones: List<CodeFragmentClone>
  ): Pair<List<CodeFragmentClone>, List<List<CodeFragmentClone>>> {
    val groups = HashMap<Int, SmartList<CodeFragmentClone>>()
    val orphans = SmartList<CodeFragmentClone>()

    clones.forEach {
      if (it.main.codeFragment.parentNodeId == 0) {
        orphans.add(it)
      } else {
        groups.getOrPut(it.main.codeFragment.parentNodeId) { SmartList() }.add(it)
      }
    }

    return orphans to groups.values.toList()
  }

  private fun TextRange.containsInclusive(other: TextRange?) = other != null && other.contains(this)

  // It early exits if there is not enough PSI structure information
  internal fun getFragmentWeight(file: PsiFile, range: TextRange): Int {
    // Climbs from the leaf at the start offset to the first ancestor covering the whole range, or
    // to the file. It returns 0 when no element sits at that offset.
    val leastCommonElement =
      file.findElementAt(range.startOffset)?.let { element ->
        generateSequence(element) { if (it == file) null else it.parent }
          .find { it == file || range.containsInclusive(it.textRange) }
      } ?: return 0

    val ast = file.node.lighterAST

    fun isSignificantNode(node: ASTNode) = !scope.isNoise(ast, TreeBackedLighterAST.wrap(node))

    fun ASTNode.isInRange() = range.contains(textRange)

    return leastCommonElement.node.let {
      // Noise nodes are neither kept nor expanded, so their subtrees add no weight. Only nodes
      // fully inside the range are summed with weightOf.
      SyntaxTraverser.astTraverser()
        .expandAndFilter(::isSignificantNode)
        .withRoot(it)
        .filter { it.isInRange() }
    }.sumBy { scope.weightOf(ast, TreeBackedLighterAST.wrap(it)) }
  }
}
