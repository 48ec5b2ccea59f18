/*
 * Maintains a file-based index that maps a fragment hash to the code fragments carrying it, and
 * reads that index back for one file. The indexer walks the lighter AST from the root, giving each
 * composite it enters the next id. It slides weighted windows over that composite's significant
 * children and files every window under the hash of its nodes. findTextRangesInFile takes the keys
 * stored for a file and, for each key, gathers the fragments of every project file that has that
 * hash.
 */
package com.jetbrains.clones.index

import com.intellij.lang.LighterASTNode
import com.intellij.lang.LighterASTTokenNode
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.jetbrains.clones.core.nodeListHash
import com.jetbrains.clones.core.weightedWindow
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import com.jetbrains.clones.structures.CodeFragment
import com.jetbrains.clones.structures.FileCodeFragment

/**
 * Indexes each file of a language with a duplicate scope by the hashes of its code fragments: every window of sibling nodes
 * that weighs at least the scope's window size. Composite nodes are numbered in preorder from 1; a fragment keeps the
 * number of its parent.
 */
class HashFragmentIndex : FileBasedIndexExtension<Long, List<CodeFragment>>() {
  override fun getName(): ID<Long, List<CodeFragment>> = NAME
  /**
   * The platform discards and rebuilds stored data when this number changes, so changes to hashing
   * or to the fragment layout need a new value.
   */
  override fun getVersion(): Int = 1
  /**
   * Only files whose type names a language with a registered scope reach the indexer. The enabled
   * switch is checked inside the indexer, not here.
   */
  override fun getInputFilter(): FileBasedIndex.InputFilter = FileBasedIndex.InputFilter { file ->
    (file.fileType as? LanguageFileType)?.let { DuplicateScopeExtension.forLanguage(it.language) } != null
  }

  override fun getIndexer(): DataIndexer<Long, List<CodeFragment>, FileContent> = DataIndexer<Long, List<CodeFragment>, FileContent> { content ->
    val scope = DuplicateScopeExtension.forLanguage(content.psiFile.language)
    // A disabled language still passes the filter but yields an empty map, so its files add no
    // fragments.
    if (scope == null || !scope.indexConfiguration.isEnabled) return@DataIndexer emptyMap()
    val ast = content.lighterAST
    val hasher = scope.createHasher(ast)
    val windowSize = scope.indexConfiguration.windowSize
    val result = HashMap<Long, MutableList<CodeFragment>>()
    var lastId = 0
    fun visit(parent: LighterASTNode) {
      // Ids count up in the order visit is entered, so the root gets 1 and its first composite
      // child gets 2. uniteTextRanges later compares these ids to tell whether fragments share a
      // parent.
      val parentId = ++lastId
      val children = hasher.significantChildren(parent)
      // The windows run over child positions rather than nodes, so each fragment can record the
      // range of indices it covers. Each child's weight comes from the hasher's cached subtree
      // hash.
      children.indices.toList().weightedWindow(windowSize) { hasher.getHashInfo(children[it]).weight }.forEach { window ->
        val nodes = window.map { children[it] }
        // The range runs from the first node's start to the last node's end, so noise between the
        // nodes is part of the text.
        val range = TextRange(nodes.first().startOffset, nodes.last().endOffset)
        result.getOrPut(nodeListHash(hasher, nodes)) { ArrayList() }.add(CodeFragment(range, window.first()..window.last(), parentId))
      }
      // Only composites are descended into, because tokens have no children to window.
      children.filter { it !is LighterASTTokenNode }.forEach { visit(it) }
    }
    visit(ast.root)
    result
  }

  companion object {
    private val NAME = ID.create<Long, List<CodeFragment>>("com.jetbrains.clones.index.HashFragmentIndex")

    /** For each fragment hash of the file, the fragments in the project's files that share it. */
    fun findTextRangesInFile(file: PsiFile): Iterable<List<FileCodeFragment>> {
      val project = file.project
      val index = FileBasedIndex.getInstance()
      val scope = GlobalSearchScope.projectScope(project)
      return index.getFileData(NAME, file.virtualFile, project).keys.map { hash ->
        val fragments = ArrayList<FileCodeFragment>()
        index.processValues(NAME, hash, null, { found, values ->
          values.forEach { fragments.add(FileCodeFragment(found, it)) }
          // Returning true keeps the walk going through every file that holds this hash.
          true
        }, scope)
        fragments
      }
    }

    fun requestRebuild() = FileBasedIndex.getInstance().requestRebuild(NAME)
  }
}
