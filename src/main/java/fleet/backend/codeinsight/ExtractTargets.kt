/*
 * Resolves extract-refactoring requests given as text ranges. collectTargetsAndOccurrences goes
 * from the document's PSI to the first provider that matches the type and is available, then to
 * the expression spanning exactly the range. It returns that expression's targets and occurrences
 * as locations in the same file, or two empty lists when any step finds nothing. extractByRanges
 * finds the expression and target again by their ranges in read actions and builds an editor. It
 * then runs the extraction once per occurrence choice and returns each choice's diff as a
 * quick-fix response.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import fleet.api.FileDescriptor
import fleet.api.SourceLocation
import fleet.backend.FleetEditor
import fleet.backend.collectDocumentChanges
import fleet.backend.readAction
import fleet.backend.toProtocolDiff
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.extract.ExtractTarget
import andel.text.TextRange

/**
 * Unchecked: a provider whose real type parameters differ fails only when its methods run.
 */
@Suppress("UNCHECKED_CAST")
private val ExtractProvider<*, *, *>.typed: ExtractProvider<PsiElement, PsiElement, Any?>
  get() = this as ExtractProvider<PsiElement, PsiElement, Any?>

/** The provider's expression that spans exactly [range]. */
private fun ExtractProvider<PsiElement, PsiElement, Any?>.expressionAt(file: PsiFile, range: TextRange): PsiElement? =
  getExpressions(file, range.toTextRange()).firstOrNull { it.textRange.toProtocol() == range }

/** Where the expression at [range] may be extracted to, and its occurrences, by the first available provider of [type]. */
internal fun collectTargetsAndOccurrences(file: FileDescriptor.Document, project: Project, doc: DocumentInfo, range: TextRange,
                                          type: String, expression: SourceLocation): Pair<List<ExtractTarget>, List<SourceLocation>> {
  val psi = PsiDocumentManager.getInstance(project).getPsiFile(doc.document) ?: return emptyList<ExtractTarget>() to emptyList()
  // Availability is tested at the start of expression, which may differ from the start of range.
  val provider = ExtractProvider.EP.findFirstSafe { it.type.apiName == type && it.isAvailable(psi, expression.targetRange.start.toInt()) }?.typed
                 ?: return emptyList<ExtractTarget>() to emptyList()
  // Only an exact span matches, so a range with extra whitespace around the expression finds
  // nothing.
  val element = provider.expressionAt(psi, range) ?: return emptyList<ExtractTarget>() to emptyList()
  val (targets, occurrences) = provider.getTargetsAndOccurrences(element)
  return targets.map { ExtractTarget(SourceLocation(file, it.textRange.toProtocol())) } to
    occurrences.map { SourceLocation(file, it.textRange.toProtocol()) }
}

/** The change of each occurrence choice when the expression at [expressionRange] is extracted to the target at [targetRange]. */
internal suspend fun ExtractProvider<*, *, *>.extractByRanges(ws: BackendWorkspace, psi: PsiFile, expressionRange: TextRange,
                                                              targetRange: TextRange): Map<String, DaemonApi.QuickFixResponse> {
  val provider = typed
  val project = psi.project
  val (expression, target) = readAction {
    val expression = provider.expressionAt(psi, expressionRange) ?: error("No expression at $expressionRange")
    // Unlike collection, a missing expression or target throws here instead of giving empty
    // results.
    expression to (provider.getTargetsAndOccurrences(expression).first.firstOrNull { it.textRange.toProtocol() == targetRange }
                   ?: error("No extract target at $targetRange"))
  }
  val document = readAction { PsiDocumentManager.getInstance(project).getDocument(psi) } ?: error("No document for $psi")
  val documentId = ws.findWsDocumentId(document)
  // When the workspace knows the document, the editor is built on the workspace's document.
  val editor = if (documentId != null) FleetEditor.create(project, ws.findDocument(documentId).first) else FleetEditor.create(project, document)
  val choices = readAction { provider.getOccurrenceChoices(expression, target) }
  // Each choice key maps to the diff that its own doExtract call produces.
  return choices.mapValues { (_, choice) ->
    val diff = collectDocumentChanges(project, true) { provider.doExtract(expression, target, choice, editor) }
    DaemonApi.QuickFixResponse(diff.toProtocolDiff(ws), emptyList(), emptyList())
  }
}
