// Stands in for the IDE platform: the roots of a module: one content entry per content root.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager private constructor(val module: Module) {
  class ContentEntry(val file: VirtualFile) {
    val url: String get() = file.url
  }

  val contentRoots: Array<VirtualFile> get() = module.contentRoots.toTypedArray()

  val contentEntries: Array<ContentEntry> get() = module.contentRoots.map { ContentEntry(it) }.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
  }
}
