// Stands in for the IDE platform: puts the highlight infos of a highlighting run into the document's markup model, in place
// of the highlighters of the earlier runs in the same range; each highlighter carries its info as its tooltip.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.project.Project

object UpdateHighlightersUtil {
  private const val INFO_LAYER = 5000

  @JvmStatic
  fun setHighlightersToEditor(project: Project, document: Document, startOffset: Int, endOffset: Int,
                              highlights: Collection<HighlightInfo>) {
    val markup = DocumentMarkupModel.forDocument(document, project, true)
    markup.allHighlighters.filterIsInstance<RangeHighlighterEx>()
      .filter { it.errorStripeTooltip is HighlightInfo && (!it.isValid || it.startOffset <= endOffset && startOffset <= it.endOffset) }
      .forEach { markup.removeHighlighter(it) }
    for (info in highlights) {
      val highlighter = markup.addRangeHighlighter(info.startOffset, info.endOffset, INFO_LAYER, info.forcedTextAttributes, HighlighterTargetArea.EXACT_RANGE)
      (highlighter as RangeHighlighterEx).errorStripeTooltip = info
    }
  }
}
