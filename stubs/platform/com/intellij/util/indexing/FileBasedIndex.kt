// Stands in for the IDE platform: the file-based indexes. An index is kept per project and file in memory; a file is
// (re)indexed by the registered indexer when it is first asked for or its document changed; a rebuild drops all of it.
package com.intellij.util.indexing

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap

class FileBasedIndex {
  fun interface InputFilter {
    fun acceptInput(file: VirtualFile): Boolean
  }

  fun interface ValueProcessor<V> {
    fun process(file: VirtualFile, value: V): Boolean
  }

  private class Entry(val stamp: Long, val data: Map<*, *>)

  private val data = ConcurrentHashMap<Pair<String, Project>, ConcurrentHashMap<VirtualFile, Entry>>()

  @Suppress("UNCHECKED_CAST")
  private fun <K, V> extension(id: ID<K, V>): FileBasedIndexExtension<K, V> =
    EP_NAME.extensionList.first { it.getName() == id } as FileBasedIndexExtension<K, V>

  /** The keys and values that the index holds for one file. */
  @Suppress("UNCHECKED_CAST")
  fun <K, V> getFileData(id: ID<K, V>, file: VirtualFile, project: Project): Map<K, V> {
    val extension = extension(id)
    if (file.isDirectory || !extension.getInputFilter().acceptInput(file)) return emptyMap()
    val stamp = FileDocumentManager.getInstance().getCachedDocument(file)?.modificationStamp ?: file.modificationStamp
    val files = data.getOrPut(id.name to project) { ConcurrentHashMap() }
    files[file]?.takeIf { it.stamp == stamp }?.let { return it.data as Map<K, V> }
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return emptyMap()
    val map = extension.getIndexer().map(FileContent(file, project, psiFile))
    files[file] = Entry(stamp, map)
    return map
  }

  /** Hands each file of the scope that holds the key, with its value, to the processor until it returns false. */
  fun <K, V> processValues(id: ID<K, V>, key: K, inFile: VirtualFile?, processor: ValueProcessor<V>, filter: GlobalSearchScope): Boolean {
    val project = filter.project ?: return true
    val files = inFile?.let { sequenceOf(it) } ?: filter.files()
    for (file in files) {
      val value = getFileData(id, file, project)[key] ?: continue
      if (!processor.process(file, value)) return false
    }
    return true
  }

  fun requestRebuild(id: ID<*, *>) {
    data.keys.removeIf { it.first == id.name }
  }

  companion object {
    private val EP_NAME = ExtensionPointName.create<FileBasedIndexExtension<*, *>>("com.intellij.fileBasedIndex")

    @JvmStatic
    fun getInstance(): FileBasedIndex = ApplicationManager.getApplication().getService(FileBasedIndex::class.java)
  }
}
