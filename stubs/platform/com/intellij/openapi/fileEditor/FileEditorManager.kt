// Stands in for the IDE platform: the files open in a project's editors (headless editors); the last one opened is selected.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.ImaginaryEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class FileEditorManager(private val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, Editor>()

  var selectedFile: VirtualFile? = null
    private set

  val selectedTextEditor: Editor? @Synchronized get() = selectedFile?.let { editors[it] }

  /** Opens the file (once) and moves its caret to the descriptor's offset. */
  @Synchronized
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
    val editor = editors.getOrPut(descriptor.file) { ImaginaryEditor(project, document) }
    if (descriptor.offset >= 0) editor.caretModel.moveToOffset(descriptor.offset)
    selectedFile = descriptor.file
    return editor
  }

  @Synchronized
  fun getEditor(file: VirtualFile): Editor? = editors[file]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}

/** A place in a file to open an editor at. */
class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
  }
}
