// Stands in for the IDE platform: a listener of a markup model's highlighters.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx

interface MarkupModelListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}

  fun beforeRemoved(highlighter: RangeHighlighterEx) {}
}
