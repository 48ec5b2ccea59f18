// Stands in for the IDE platform: a headless editor of a document: one caret with a selection, and highlighters that
// follow the text. What a shown editor would compute on screen (positions, folding, soft wraps, colors) it does not know;
// an editor built on it says.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.SoftWrapModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point
import javax.swing.JComponent

open class ImaginaryEditor(private val project: Project?, private val document: Document) : UserDataHolderBase(), Editor {
  private val caretModel = object : CaretModel, Caret {
    private var marker: RangeMarker = document.createRangeMarker(0, 0)
    private var selection: RangeMarker = document.createRangeMarker(0, 0)

    override fun getOffset(): Int = if (marker.isValid) marker.startOffset else 0

    // Moving the caret here also collapses the selection to an empty one at the new offset, which
    // is first clamped to 0..textLength. The platform's caret instead leaves the selection as it
    // was when moveToOffset is called.
    override fun moveToOffset(offset: Int) {
      marker.dispose()
      val target = offset.coerceIn(0, document.textLength)
      marker = document.createRangeMarker(target, target)
      setSelection(target, target)
    }

    override fun getCurrentCaret(): Caret = this

    override fun getSelectionStart(): Int = if (selection.isValid) selection.startOffset else getOffset()

    override fun getSelectionEnd(): Int = if (selection.isValid) selection.endOffset else getOffset()

    override fun setSelection(startOffset: Int, endOffset: Int) {
      selection.dispose()
      selection = document.createRangeMarker(startOffset.coerceIn(0, document.textLength), endOffset.coerceIn(0, document.textLength))
    }
  }

  private val markupModel: MarkupModel = DocumentMarkupModel.EditorMarkupModel(document)

  override fun getProject(): Project? = project

  override fun getDocument(): Document = document

  override fun getCaretModel(): CaretModel = caretModel

  override fun getMarkupModel(): MarkupModel = markupModel

  override fun getContentComponent(): JComponent = super.getContentComponent()

  open fun getComponent(): JComponent = getContentComponent()

  open fun getSettings(): EditorSettings = unsupported()

  open fun getColorsScheme(): EditorColorsScheme = unsupported()

  open fun getHighlighter(): EditorHighlighter = unsupported()

  open fun getFoldingModel(): FoldingModel = unsupported()

  open fun getSoftWrapModel(): SoftWrapModel = unsupported()

  open fun isOneLineMode(): Boolean = unsupported()

  open fun isViewer(): Boolean = unsupported()

  open fun logicalPositionToOffset(pos: LogicalPosition): Int = unsupported()

  open fun offsetToLogicalPosition(offset: Int): LogicalPosition = unsupported()

  open fun logicalToVisualPosition(logicalPos: LogicalPosition): VisualPosition = unsupported()

  open fun visualToLogicalPosition(visiblePos: VisualPosition): LogicalPosition = unsupported()

  open fun xyToLogicalPosition(p: Point): LogicalPosition = unsupported()

  open fun logicalPositionToXY(position: LogicalPosition): Point = unsupported()

  private fun unsupported(): Nothing = throw UnsupportedOperationException("an imaginary editor is not shown")
}
