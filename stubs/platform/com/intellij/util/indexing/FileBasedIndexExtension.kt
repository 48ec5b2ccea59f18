// Stands in for the IDE platform: a file-based index (registered at com.intellij.fileBasedIndex): its name, the files it takes
// and the indexer that maps one file's content to keys and values.
package com.intellij.util.indexing

import com.intellij.lang.LighterAST
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class ID<K, V> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    private val ids = java.util.concurrent.ConcurrentHashMap<String, ID<*, *>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <K, V> create(name: String): ID<K, V> = ids.computeIfAbsent(name) { ID<K, V>(it) } as ID<K, V>
  }
}

/** One file's content as an indexer sees it. */
class FileContent(val file: VirtualFile, val project: Project, val psiFile: PsiFile) {
  val contentAsText: CharSequence get() = psiFile.node.text
  val lighterAST: LighterAST get() = psiFile.node.lighterAST
}

fun interface DataIndexer<K, V, I> {
  fun map(inputData: I): Map<K, V>
}

abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getIndexer(): DataIndexer<K, V, FileContent>
  abstract fun getVersion(): Int
  abstract fun getInputFilter(): FileBasedIndex.InputFilter
  open fun dependsOnFileContent(): Boolean = true
}
