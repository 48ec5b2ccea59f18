/*
 * Shows two fragments in two columns and marks the lines where they differ. Each side holds its
 * range marker, title and read-only text area. Setting either side copies that marker's text once,
 * then recomputes the highlights on both sides, because a line's mark depends on the other side.
 * Lines are compared by position after trimming, with no alignment, so one inserted line can mark
 * every line below it.
 */
package com.jetbrains.clones.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.jetbrains.clones.configuration.DuplicatesBundle
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

/**
 * Compares two fragments side by side: the lines of one side that the other side does not have at that place are marked.
 */
class DiffController(val project: Project) : Disposable {
  private inner class Side {
    val title = JBLabel(DuplicatesBundle.getMessage("duplicate.toolwindow.diff.empty"))
    val text = JTextArea().apply {
      isEditable = false
      font = Font(Font.MONOSPACED, Font.PLAIN, 12)
    }
    val panel = JPanel(BorderLayout()).apply {
      add(title, BorderLayout.NORTH)
      add(JBScrollPane(text), BorderLayout.CENTER)
    }
    /**
     * The marker follows later edits, but the text shown is copied when set and stays as it was.
     */
    var range: RangeMarker? = null

    fun set(range: RangeMarker, description: String) {
      this.range = range
      title.text = description
      // An invalid marker, such as one whose text was deleted, shows as empty text.
      text.text = if (range.isValid) range.document.getText(range.textRange) else ""
      text.caretPosition = 0
    }
  }

  private val left = Side()
  private val right = Side()

  val component: JComponent = JPanel(GridLayout(1, 2, 4, 0)).apply {
    add(left.panel)
    add(right.panel)
  }

  val leftRange: RangeMarker? get() = left.range
  val rightRange: RangeMarker? get() = right.range

  fun setLeft(range: RangeMarker, description: String) {
    left.set(range, description)
    markDifferences()
  }

  fun setRight(range: RangeMarker, description: String) {
    right.set(range, description)
    markDifferences()
  }

  private fun markDifferences() {
    // Example: left lines "a", "  b", "c" against right lines "a", "b". The first two match after
    // trimming, and left's third line has no counterpart, so only "c" is marked on the left and
    // nothing is marked on the right.
    val leftLines = left.text.text.lines().map { it.trim() }
    val rightLines = right.text.text.lines().map { it.trim() }
    for ((side, lines, other) in listOf(Triple(left, leftLines, rightLines), Triple(right, rightLines, leftLines))) {
      // Old highlights are cleared before any check, so a side that is skipped ends up with no
      // marks.
      side.text.highlighter.removeAllHighlights()
      // Nothing is marked until both sides have been set at least once.
      if (other.isEmpty() || left.range == null || right.range == null) continue
      lines.forEachIndexed { line, content ->
        if (content != other.getOrNull(line)) {
          side.text.highlighter.addHighlight(side.text.getLineStartOffset(line), side.text.getLineEndOffset(line), CHANGED)
        }
      }
    }
  }

  override fun dispose() {
    left.range = null
    right.range = null
  }

  private companion object {
    val CHANGED = DefaultHighlighter.DefaultHighlightPainter(Color(0xFFE0B2))
  }
}
