// Stands in for the IDE platform: the markup (highlighters) of a document, shared by its editors; and the markup model
// that keeps highlighters as range markers of a document, each with an id, telling its listeners of each one added and removed.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

object DocumentMarkupModel {
  private val models = WeakHashMap<Document, MarkupModel>()

  /** The document's markup model, made on first use (a headless host has no reason to refuse one). */
  @JvmStatic
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel = synchronized(models) {
    models.getOrPut(document) { EditorMarkupModel(document) }
  }

  internal class EditorMarkupModel(private val document: Document) : MarkupModelEx {
    private val highlighters = CopyOnWriteArrayList<RangeHighlighterEx>()
    private val listeners = CopyOnWriteArrayList<MarkupModelListener>()

    override val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

    override fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?,
                                     targetArea: HighlighterTargetArea): RangeHighlighter {
      val marker = document.createRangeMarker(startOffset, endOffset)
      val highlighter = object : RangeHighlighterEx, RangeMarker by marker {
        override val id = ids.incrementAndGet()
        override var errorStripeTooltip: Any? = null
        override val textAttributes = textAttributes
        override val layer = layer
        override fun dispose() {
          if (highlighters.remove(this)) listeners.forEach { it.beforeRemoved(this) }
          marker.dispose()
        }
      }
      highlighters.add(highlighter)
      listeners.forEach { it.afterAdded(highlighter) }
      return highlighter
    }

    override fun removeHighlighter(highlighter: RangeHighlighter) = highlighter.dispose()

    override fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener) {
      listeners.add(listener)
      Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    private companion object {
      val ids = AtomicLong()
    }
  }
}
