// Stands in for the IDE platform: a markup model that tells its listeners of each highlighter added and removed; its
// highlighters carry an id and the tooltip object (the highlight info) they were made from.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter

interface MarkupModelEx : MarkupModel {
  /** [listener] hears of the changes until [parentDisposable] is disposed. */
  fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener)
}

interface RangeHighlighterEx : RangeHighlighter {
  val id: Long
  var errorStripeTooltip: Any?
}
