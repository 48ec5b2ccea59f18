package fleet.backend

import andel.text.TextRange
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.util.Disposer
import fleet.backend.FleetEditor.TemplateStage
import fleet.protocol.code.snippets.PlacementSnippet
import kotlin.jvm.internal.Ref

/** The snippet that a live template placed, as the client takes it over. */
internal object TemplateCapture {
  /**
   * Reads [state] as its finish listener does; a template that left nothing to fill is its bare placement. A cancelled
   * one keeps its text but no segments to fill.
   */
  fun capture(state: TemplateState, mode: PlacementSnippet.PlacementMode): PlacementSnippet {
    val stage = Ref.ObjectRef<TemplateStage>().apply { element = TemplateStage.Capturing }
    TemplateFinishListener(Disposer.newDisposable(), stage, state).templateFinished(state.template, mode == PlacementSnippet.PlacementMode.Cancelled)
    val context = state.getExpressionContextForSegment(0)
    val snippet = stage.element.snippet
                  ?: PlacementSnippet(emptyList(), TextRange(context.templateStartOffset.toLong(), context.templateEndOffset.toLong()),
                                      emptyList(), 0, state.template.isToShortenLongNames)
    return if (mode == PlacementSnippet.PlacementMode.Cancelled) snippet.copy(segments = emptyList()) else snippet
  }
}
