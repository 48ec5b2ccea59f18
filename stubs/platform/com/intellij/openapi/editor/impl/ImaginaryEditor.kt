// Stands in for the IDE platform: a headless editor of a document: a caret offset and highlighters that follow the text.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ImaginaryEditor(override val project: Project?, override val document: Document) : Editor {
  override val caretModel: CaretModel = object : CaretModel {
    private var marker: RangeMarker = document.createRangeMarker(0, 0)
    override val offset: Int get() = if (marker.isValid) marker.startOffset else 0
    override fun moveToOffset(offset: Int) {
      marker.dispose()
      val target = offset.coerceIn(0, document.textLength)
      marker = document.createRangeMarker(target, target)
    }
  }

  override val markupModel: MarkupModel = object : MarkupModel {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

    override val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

    override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?,
                                     targetArea: HighlighterTargetArea): RangeHighlighter {
      val marker = document.createRangeMarker(startOffset, endOffset)
      return object : RangeHighlighter, RangeMarker by marker {
        override val textAttributes = textAttributes
        override val layer = layer
        override fun dispose() {
          marker.dispose()
          highlighters.remove(this)
        }
      }.also { highlighters.add(it) }
    }

    override fun removeHighlighter(highlighter: RangeHighlighter) = highlighter.dispose()
  }
}
