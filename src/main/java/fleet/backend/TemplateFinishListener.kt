/*
 * When a live template finishes, turns the editor's template state into a PlacementSnippet and
 * hands it back through the shared Ref of TemplateStage. The disposable is released first, then
 * the template must have segments and the stage must still be Capturing, or the stage is reset to
 * Idle. The placement range and variable infos come from segment 0's expression context, and each
 * state segment's range is tagged with its variable's placeholder index.
 */
package fleet.backend

import andel.text.TextRange
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import fleet.backend.FleetEditor.TemplateStage
import fleet.backend.codeinsight.completion.extractStartIndex
import fleet.backend.codeinsight.completion.getTemplateVariableInfos
import fleet.protocol.code.snippets.PlacementSnippet
import kotlin.jvm.internal.Ref

internal class TemplateFinishListener(
  private val disposable: Disposable,
  private val capturedTemplate: Ref.ObjectRef<TemplateStage>,
  private val state: TemplateState,
  ) : TemplateEditingAdapter() {

  override fun templateFinished(template: Template, brokenOff: Boolean) {
    // Disposal comes before every check, so it happens on the early returns too.
    Disposer.dispose(disposable)

    if (template.segmentsCount <= 0) {
      FleetEditor.logger.debug { "Template is empty, nothing to record" }
      capturedTemplate.element = TemplateStage.Idle
      return
    }

    if (capturedTemplate.element != TemplateStage.Capturing) {
      FleetEditor.logger.warn { "Not in SnippetCapturing stage, something went wrong during collectDocumentChangesAndTemplate" }
      capturedTemplate.element = TemplateStage.Idle
      return
    }

    val expressionContext = state.getExpressionContextForSegment(0)

    // Offsets are widened to Long for andel's TextRange.
    val placementRange = TextRange(expressionContext.templateStartOffset.toLong(), expressionContext.templateEndOffset.toLong())

    val variableInfos = getTemplateVariableInfos(template, state.getExpressionContextForSegment(0))
    if (variableInfos.isEmpty()) {
      FleetEditor.logger.warn { "Could not construct any variables, Template has no segments" }
      capturedTemplate.element = TemplateStage.Idle
      return
    }

    // The first placeholder index is derived from the template's variables together with the infos
    // just built.
    val firstPlaceholderIndex = extractStartIndex(template.variables, variableInfos)

    // Each segment of the state is matched by name to its variable's placeholder index
    val segmentRanges = buildList<PlacementSnippet.Segment> {
      repeat(state.segmentsCount) { i ->
        val segmentRange = state.getSegmentRange(i)
        val segmentName = template.getSegmentName(i)
        // first throws NoSuchElementException when no variable info carries the segment's name, so
        // a segment without a matching variable ends the callback before any stage is stored.
        val variableInfo = variableInfos.first { it.name == segmentName }
        add(PlacementSnippet.Segment(variableInfo.placeholderIndex, TextRange(segmentRange.startOffset.toLong(), segmentRange.endOffset.toLong())))
      }
    }

    val snippet = PlacementSnippet(
      segments = segmentRanges,
      placementRange = placementRange,
      variables = variableInfos,
      firstPlaceholderIndex = firstPlaceholderIndex,
      shortenLongNames = template.isToShortenLongNames
    )

    // Done is stored only after every check above has passed.
    capturedTemplate.element = TemplateStage.Done(snippet)
  }
}
