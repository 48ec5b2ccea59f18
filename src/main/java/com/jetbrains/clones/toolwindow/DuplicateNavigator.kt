/*
 * Opens a fragment's file with the caret at its start and highlights the fragment, keeping at most
 * one highlight alive. The previous highlight is removed only after an editor has opened. A null
 * marker, an invalid marker or a failed open therefore leaves the old highlight in place.
 */
package com.jetbrains.clones.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import java.awt.Color

/**
 * Opens the file of a fragment with the caret at its start and highlights it; one highlight at a time, removed on dispose.
 */
class DuplicateNavigator(private val project: Project) : Disposable {
  private var highlighter: RangeHighlighter? = null

  fun highlightAndNavigate(range: RangeMarker?) {
    if (range == null || !range.isValid) return
    val file = FileDocumentManager.getInstance().getFile(range.document) ?: return
    // Passing true asks for focus on the editor that opens.
    val editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, range.startOffset), true) ?: return
    highlighter?.dispose()
    // The highlight sits one layer below selection so the user's selection stays visible over it.
    // EXACT_RANGE limits it to the fragment's characters rather than whole lines.
    highlighter = editor.markupModel.addRangeHighlighter(range.startOffset, range.endOffset, HighlighterLayer.SELECTION - 1,
                                                         TextAttributes(null, HIGHLIGHT), HighlighterTargetArea.EXACT_RANGE)
  }

  override fun dispose() {
    highlighter?.dispose()
    highlighter = null
  }

  private companion object {
    val HIGHLIGHT = Color(0xCCE5FF)
  }
}
