// Stands in for the IDE platform: helpers of the editor core.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EmptyEditorHighlighter
import com.intellij.openapi.project.Project

object EditorCoreUtil {
  /** A highlighter with one plain style over [document]'s text. */
  @JvmStatic
  fun createEmptyHighlighter(project: Project?, document: Document): EditorHighlighter =
    EmptyEditorHighlighter().apply { setText(document.immutableCharSequence) }
}
