// Stands in for the IDE platform: the highlighters of an editor; a highlighter is a range marker with text attributes.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.RangeMarker
import java.awt.Color

open class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null)

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

object HighlighterLayer {
  const val SELECTION = 6000
}

interface RangeHighlighter : RangeMarker {
  val textAttributes: TextAttributes?
  val layer: Int
}

interface MarkupModel {
  val allHighlighters: Array<RangeHighlighter>

  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter

  fun removeHighlighter(highlighter: RangeHighlighter)
}
