/*
 * Recomputes a snippet's diff segments in the session, keeps only the changed ones, applies them
 * to the editor document, then optionally shortens references near the target range.
 */
package fleet.backend.codeinsight

import fleet.protocol.code.snippets.SnippetsApi

internal class ResolveDiffAction(
    private val session: ResolveSession,
    private val request: SnippetsApi.ResolveRequest
) : () -> Unit {

    override fun invoke() {
        val snippetBorders = request.snippetBorders
        session.validate(snippetBorders.file)
        val targetRange = snippetBorders.targetRange
        val context = session.CalculationContext(targetRange, request.affectedScope, request.segments)
        context.resolveAll()
        // A segment is kept only if it was queued for recalculation and its new value differs from
        // the old one; unqueued or unchanged segments map to null and are dropped.
        val newDiffSegments = context.oldValueSegments.mapNotNull { (diff, oldValue) ->
            val newValue = if (diff !in context.toBeRecalculated) null
            else context.calculatedCache[diff.name]!!
            val resolvedDiffSegment =
                if (newValue == oldValue || newValue == null) null
                else ResolveSession.WrappedSegment(diff, newValue)
            resolvedDiffSegment
        }
        // The marker is created before applyChanges so it follows the target range as edits shift
        // offsets.
        val importPositionAnchor = session.editor.document.createRangeMarker(targetRange.start.toInt(), targetRange.end.toInt())
        session.applyChanges(newDiffSegments)
        if (session.shortenReferences) {
            session.shorten(importPositionAnchor)
        }
        importPositionAnchor.dispose()
    }
}
