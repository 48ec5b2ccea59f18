// Stands in for the IDE platform: creates the navigatables to places in files.
package com.intellij.ide.util

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class PsiNavigationSupport {
  fun createNavigatable(project: Project, vFile: VirtualFile, offset: Int): Navigatable = OpenFileDescriptor(project, vFile, offset)

  companion object {
    private val instance = PsiNavigationSupport()

    @JvmStatic
    fun getInstance(): PsiNavigationSupport = instance
  }
}
