// Stands in for the IDE platform: the markup (highlighters) of a document, shared by its editors; and the markup model
// that keeps highlighters as range markers of a document.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

object DocumentMarkupModel {
  private val models = WeakHashMap<Document, MarkupModel>()

  /** The document's markup model, made on first use (a headless host has no reason to refuse one). */
  @JvmStatic
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel = synchronized(models) {
    models.getOrPut(document) { EditorMarkupModel(document) }
  }

  internal class EditorMarkupModel(private val document: Document) : MarkupModel {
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
