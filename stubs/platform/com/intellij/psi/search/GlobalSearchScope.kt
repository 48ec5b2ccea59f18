// Stands in for the IDE platform: a set of files to search: here the files under a project's content roots.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope(val project: Project?) : SearchScope() {
  abstract fun contains(file: VirtualFile): Boolean

  /** The files of the scope, found by walking its roots once. */
  abstract fun files(): Sequence<VirtualFile>

  companion object {
    @JvmStatic
    fun projectScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
      private val roots get() = ProjectRootManager.getInstance(project).contentRoots

      override fun contains(file: VirtualFile): Boolean = roots.any { root -> file.path == root.path || file.path.startsWith(root.path + "/") }

      private val files by lazy { roots.asSequence().flatMap { walk(it) }.distinct().toList() }

      override fun files(): Sequence<VirtualFile> = files.asSequence()

      private fun walk(file: VirtualFile): Sequence<VirtualFile> =
        if (!file.isDirectory) sequenceOf(file)
        else if (file.name.startsWith(".")) emptySequence()
        else file.children.asSequence().flatMap { walk(it) }
    }
  
    /** The project's files and the libraries it uses: here, the project's files. */
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = projectScope(project)
  }
}
