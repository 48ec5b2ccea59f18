// Stands in for the IDE platform: the roots of a module: one content entry per content root.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager private constructor(val module: Module) {
  class ContentEntry(val file: VirtualFile, private val module: Module? = null) {
    val url: String get() = file.url

    /** The module's source folders inside this content root. */
    val sourceFolders: List<SourceFolder>
      get() = module?.sourceFolders.orEmpty().filter { folder -> folder.file?.path?.let { "$it/".startsWith(file.path + "/") } == true }
  }

  val contentRoots: Array<VirtualFile> get() = module.contentRoots.toTypedArray()

  val contentEntries: Array<ContentEntry> get() = module.contentRoots.map { ContentEntry(it, module) }.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
