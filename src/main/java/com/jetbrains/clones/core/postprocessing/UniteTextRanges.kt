package com.jetbrains.clones.core.postprocessing

import com.jetbrains.clones.structures.CodeFragment
import com.jetbrains.clones.structures.CodeFragmentClone
import com.jetbrains.clones.structures.FileCodeFragment

/**
 * Unites the clones of one parent whose node runs overlap or touch into one clone, as long as some of their duplicates
 * continue alike (same file and parent, shifted by as many nodes). Duplicates that do not continue are dropped from the
 * united clone.
 */
fun uniteTextRanges(group: List<CodeFragmentClone>): Iterable<CodeFragmentClone> {
  val result = ArrayList<CodeFragmentClone>()
  for (clone in group.sortedWith(compareBy({ it.main.codeFragment.nodeRange.first }, { it.main.codeFragment.nodeRange.last }))) {
    val united = result.lastOrNull()?.let { unite(it, clone) }
    if (united != null) result[result.lastIndex] = united else result.add(clone)
  }
  return result
}

private fun unite(first: CodeFragmentClone, second: CodeFragmentClone): CodeFragmentClone? {
  val firstNodes = first.main.codeFragment.nodeRange
  val secondNodes = second.main.codeFragment.nodeRange
  if (secondNodes.first > firstNodes.last + 1) return null
  val shift = secondNodes.first - firstNodes.first
  val duplicates = first.duplicates.mapNotNull { duplicate ->
    second.duplicates.firstOrNull { continues(duplicate, it, shift) }?.let { duplicate.unite(it) }
  }
  if (duplicates.isEmpty()) return null
  return CodeFragmentClone(first.main.unite(second.main), duplicates)
}

private fun continues(fragment: FileCodeFragment, next: FileCodeFragment, shift: Int): Boolean =
  fragment.file == next.file && fragment.codeFragment.parentNodeId == next.codeFragment.parentNodeId &&
  next.codeFragment.nodeRange.first - fragment.codeFragment.nodeRange.first == shift

private fun FileCodeFragment.unite(other: FileCodeFragment): FileCodeFragment {
  val nodes = minOf(codeFragment.nodeRange.first, other.codeFragment.nodeRange.first)..maxOf(codeFragment.nodeRange.last, other.codeFragment.nodeRange.last)
  return FileCodeFragment(file, CodeFragment(codeFragment.textRange.union(other.codeFragment.textRange), nodes, codeFragment.parentNodeId))
}
