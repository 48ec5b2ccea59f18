// Stands in for the IDE platform: creates the highlighter of a file type; the stand-in has no lexers, so each gives the text one plain style.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project

open class EditorHighlighterFactory {
  open fun createEditorHighlighter(project: Project?, fileType: FileType): EditorHighlighter = EmptyEditorHighlighter()

  open fun createEditorHighlighter(project: Project?, fileName: String): EditorHighlighter =
    createEditorHighlighter(project, FileTypeManager.getInstance().getFileTypeByFileName(fileName))

  companion object {
    @JvmStatic
    fun getInstance(): EditorHighlighterFactory = ApplicationManager.getApplication().getService(EditorHighlighterFactory::class.java)
  }
}
