/*
 * Recomputes the values of snippet placeholder segments in an editor document and writes them back
 * as one collected change. ResolveSession holds the editor, PSI file, per-variable macros and the
 * dependency list. resolveVariables builds a CalculationContext, which picks the segments to
 * recompute and evaluates their macros with memoization. Each macro can read another variable's
 * value through its ExpressionContext. The results are replaced into the document back to front
 * and can be passed through every TemplateOptionalProcessor to shorten names. The recorded changes
 * for this document are returned with its timestamp and the snippet id.
 */
package fleet.backend.codeinsight

import andel.text.TextRange

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.TextResult
import com.intellij.codeInsight.template.impl.ConstantNode
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateOptionalProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

import fleet.backend.FleetEditor
import fleet.backend.writeAction
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.snippets.SnippetsApi
import fleet.rpc.core.AssumptionsViolatedException

internal class ResolveSession(
  val editor: FleetEditor,
  val psiFile: PsiFile,
  val project: Project,
  val macros: Map<String, Expression>,
  val existingDependencies: List<Dependency>,
  ws: BackendWorkspace,
  val shortenReferences: Boolean,
) : WorkspaceAwareApi(ws) {

  /**
   * Runs inside a write action so the document may be edited; of the document changes recorded in
   * the block, only those for this editor's document become the response's operation.
   */
  fun resolveVariables(request: SnippetsApi.ResolveRequest): SnippetsApi.ResolveResponse? {
    return try {
      writeAction {
        val operation = editor.collectDocumentChanges(true) {
          val calculationContext = CalculationContext(request.snippetRange, request.affectedScope, request.segments)
          calculationContext.resolveAll()
          // Only segments chosen for recalculation are rewritten, each with its memoized value;
          // getValue finds every such name because resolveAll filled the cache for all of them.
          val updatedSegments = calculationContext.oldValueSegments
            .filter { it.segment in calculationContext.toBeRecalculated }
            .map { WrappedSegment(it.segment, calculationContext.calculatedCache.getValue(it.segment.name)) }
          // the marker follows the snippet bounds while the segments are replaced
          val borderMarker = editor.document.createRangeMarker(calculationContext.snippetRange.start.toInt(),
                                                               calculationContext.snippetRange.end.toInt())
          applyChanges(updatedSegments)
          if (shortenReferences) {
            shorten(borderMarker)
          }
          // Disposed only after shortening, which still needs the marker's updated bounds.
          borderMarker.dispose()
        }.changedDocuments[editor.document]
        SnippetsApi.ResolveResponse(
          ws.findDocument(ws.findWsDocumentId(editor.document)!!).first.timestamp,
          operation,
          request.snippetId
        )
      }
    }
    catch (ae: AssumptionsViolatedException) {
      // A violated assumption yields no response at all, whereas any other exception still returns
      // a response with the current timestamp and a null operation.
      null
    }
    catch (e: Exception) {
      BackendSnippets.logger.warn("Got $e, no operation can be applied")
      SnippetsApi.ResolveResponse(
        ws.findDocument(ws.findWsDocumentId(editor.document)!!).first.timestamp,
        operation = null,
        request.snippetId
      )
    }
  }

  internal fun applyChanges(updatedSegments: List<WrappedSegment>) {
    // Replacing from the highest start offset down keeps the remaining offsets valid; e.g. with
    // segments at 2..5 and 10..13, writing a longer value into 2..5 first would shift the text
    // meant for 10..13.
    updatedSegments.sortedByDescending { it.segment.interval.start }.forEach { (seg, updatedValue) ->
      editor.document.replaceString(seg.interval.start.toInt(), seg.interval.end.toInt(), updatedValue)
    }
  }

  internal fun shorten(borderMarker: RangeMarker) {
    TemplateOptionalProcessor.EP_NAME.extensionList.forEach { processor ->
      val template = TemplateImpl("SHORTENING_TEMPLATE", editor.document.text.substring(borderMarker.startOffset, borderMarker.endOffset), "SOME_GROUP")
      template.setToShortenLongNames(true)
      processor.processText(project, template, editor.document, borderMarker, editor)
    }
  }

  internal inner class CalculationContext(val snippetRange: TextRange, affectedScope: SnippetsApi.AffectedScope, segments: List<SnippetsApi.SegmentVariable>) {
    /**
     * Captures each segment's document text before any replacement, in the order the request lists
     * the segments.
     */
    val oldValueSegments: List<WrappedSegment> = segments.map { WrappedSegment(it, editor.document.text.substring(it.interval.start.toInt(), it.interval.end.toInt())) }
    val toBeRecalculated: Set<SnippetsApi.SegmentVariable> = when (affectedScope) {
      SnippetsApi.AffectedScope.All -> segments.toSet()
      is SnippetsApi.AffectedScope.Particular -> {
        // The segment whose placeholderIndex matches the scope index is looked up (first throws if
        // none matches), and the segments named among its dependents in existingDependencies are
        // recomputed.
        val expectedAffected = findDependents(existingDependencies,
                                              segments.first { it.placeholderIndex == affectedScope.index }.name)
        segments.filter { it.name in expectedAffected }.toSet()
      }
    }
    val calculatedCache: MutableMap<String, String> = mutableMapOf<String, String>()

    /**
     * Skips names already in the cache, because resolving one variable also resolves any variables
     * its macro reads through getVariableValue.
     */
    fun resolveAll() {
      toBeRecalculated.forEach { segmentVariable ->
        if (segmentVariable.name !in calculatedCache) {
          resolveAndMemoize(segmentVariable.name)
        }
      }
    }

    private fun resolveAndMemoize(variableName: String) {
      val segment = oldValueSegments.first { it.segment.name == variableName }.segment
      val context = createExpressionContext(segment)
      // Every resolved name needs a macro; a missing entry throws here.
      val macro = macros[variableName]!!
      // Constant macros are not evaluated; the segment's default value is used instead.
      val calculatedValue = if (macro is ConstantNode) {
        segment.defaultValue
      }
      else {
        val result = macro.calculateResult(context)
        // fall back to the segment's default value when the macro yields no result
        result?.toString() ?: segment.defaultValue
      }
      calculatedCache[variableName] = calculatedValue
    }

    private fun createExpressionContext(segment: SnippetsApi.SegmentVariable): ExpressionContext {
      return object : ExpressionContext {
        override fun getProject(): Project = this@ResolveSession.project

        override fun getEditor(): Editor = this@ResolveSession.editor

        override fun getStartOffset(): Int = segment.interval.start.toInt()

        override fun getTemplateStartOffset(): Int = snippetRange.start.toInt()

        override fun getTemplateEndOffset(): Int = snippetRange.end.toInt()

        /**
         * No properties are offered to macros.
         */
        override fun <T : Any?> getProperty(key: Key<T>): T? = null

        override fun getPsiElementAtStartOffset(): PsiElement? = psiFile.findElementAt(startOffset)

        override fun getVariableValue(variableName: String): TextResult? {
          // A variable that has a macro but no cached value is resolved on demand; this also
          // happens for variables outside toBeRecalculated, whose values are cached but never
          // written back. Names with neither a macro nor a cached value yield null.
          if (variableName !in calculatedCache && macros.containsKey(variableName)) {
            resolveAndMemoize(variableName)
          }
          return calculatedCache[variableName]?.let { TextResult(it) }
        }
      }
    }
  }

  internal data class WrappedSegment(val segment: SnippetsApi.SegmentVariable, val value: String)
}
