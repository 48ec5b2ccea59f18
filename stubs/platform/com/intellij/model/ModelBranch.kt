// Stands in for the IDE platform: a branch of the model: copies of PSI files, made from their text, that an action edits apart
// from the real files; its patch holds the new text of each copy that changed.
package com.intellij.model

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile

class ModelBranch private constructor(private val project: Project) {
  private val copies = LinkedHashMap<VirtualFile, LightVirtualFile>()

  /** The element of this branch's copy of [original]'s file that has [original]'s range and class. */
  fun <T : PsiElement> obtainPsiCopy(original: T): T {
    val file = original.containingFile
    val copy = copies.getOrPut(file.virtualFile) { LightVirtualFile(file.name, file.virtualFile.fileType, file.text) }
    val psiCopy = PsiManager.getInstance(project).findFile(copy) ?: error("No PSI for the copy of ${file.name}")
    val range = original.textRange
    @Suppress("UNCHECKED_CAST")
    return generateSequence(psiCopy.findElementAt(range.startOffset) ?: psiCopy) { it.parent }
      .first { it.textRange == range && it.javaClass == original.javaClass } as T
  }

  companion object {
    /** Runs [action] on a new branch and gives the new text of each file whose copy it changed. */
    @JvmStatic
    fun performInBranch(project: Project, action: (ModelBranch) -> Unit): ModelPatch {
      val branch = ModelBranch(project).also(action)
      val changes = branch.copies.mapNotNull { (file, copy) ->
        FileDocumentManager.getInstance().getDocument(copy)!!.text.takeIf { it != copy.content.toString() }?.let { file to it }
      }.toMap<VirtualFile, CharSequence>()
      return object : ModelPatch {
        override fun getBranchChanges() = changes
      }
    }
  }
}
