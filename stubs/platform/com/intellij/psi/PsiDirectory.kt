// Stands in for the IDE platform: the PSI of a project's directory, found through the project's PsiManager.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiDirectory(val project: Project, val virtualFile: VirtualFile) {
  val name: String get() = virtualFile.name
  val parentDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }
}

fun PsiManager.findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory && file.isValid) PsiDirectory(project, file) else null
