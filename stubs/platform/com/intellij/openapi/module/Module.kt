// Stands in for the IDE platform: a module of a project: a name and its content roots.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val project: Project) : UserDataHolderBase() {
  val contentRoots: MutableList<VirtualFile> = CopyOnWriteArrayList()

  /** The source and resource folders marked in the content roots. */
  val sourceFolders: MutableList<com.intellij.openapi.roots.SourceFolder> = CopyOnWriteArrayList()

  val isDisposed: Boolean get() = project.isDisposed

  override fun toString() = "Module($name)"
}
