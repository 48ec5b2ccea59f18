// Stands in for the IDE platform: changing a module's roots through a modifiable model.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ModifiableRootModel(val module: Module) {
  fun addContentEntry(file: VirtualFile) {
    if (file !in module.contentRoots) module.contentRoots.add(file)
  }
}

object ModuleRootModificationUtil {
  @JvmStatic
  fun updateModel(module: Module, task: (ModifiableRootModel) -> Unit) {
    task(ModifiableRootModel(module))
  }
}
