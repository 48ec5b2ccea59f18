// Stands in for the IDE platform: the modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class ModuleManager(private val project: Project) {
  private val moduleList = CopyOnWriteArrayList<Module>()

  val modules: Array<Module> get() = moduleList.toTypedArray()

  fun findModuleByName(name: String): Module? = moduleList.firstOrNull { it.name == name }

  fun newModule(name: String, contentRoot: VirtualFile?): Module =
    findModuleByName(name) ?: Module(name, project).also { module ->
      contentRoot?.let { module.contentRoots.add(it) }
      moduleList.add(module)
    }

  /** A module named after its file ([filePath] less the `.iml` extension), without content roots. */
  fun newModule(filePath: String, moduleTypeId: String): Module = newModule(filePath.substringAfterLast('/').removeSuffix(".iml"), null as VirtualFile?)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}
