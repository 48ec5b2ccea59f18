/*
 * Answers navigation requests on workspace documents: definitions, type definitions, the reference
 * at a position and find usages. Each request resolves the document; a document without a project
 * yields an empty result, and otherwise the lookup runs in smartReadActionNoWaiting against a
 * FleetEditor. findUsages resolves a target and a find-usages handler, then streams the usages
 * from a search on a channel. Each usage is converted in a read action, tagged with the filtering
 * rules it passes and sent out in chunks.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction
import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.find.FindManager
import com.intellij.find.impl.FindManagerImpl
import com.intellij.openapi.progress.runUnderIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.rules.UsageFilteringRule
import com.intellij.usages.rules.UsageFilteringRuleProvider
import com.intellij.util.CommonProcessors
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.backend.FleetEditor
import fleet.backend.fs.fileAddress
import fleet.backend.readAction
import fleet.backend.ui.toProtocolIcon
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.navigation.FindUsagesResult
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.NavigationReference
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.util.async.chunked
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.mapNotNull
import java.util.BitSet

/** Go to definition, go to type definition, find usages and the reference under the caret, on the documents of [ws]. */
class BackendNavigationApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), NavigationApi {
  /**
   * Validation runs inside the read action, so a position checked there belongs to the same
   * document snapshot as the lookup.
   */
  override suspend fun findDefinition(origin: SourcePosition): Flow<SymbolDefinition> {
    val (docInfo, project) = ws.findDocument(origin.documentIdOrFail())
    if (project == null) return emptyFlow()
    val editor = FleetEditor.create(project, docInfo)
    return smartReadActionNoWaiting(project) {
      validate(origin)
      // Every declaration target at the offset becomes one definition, named by its short name.
      GotoDeclarationAction.findAllTargetElements(project, editor, origin.offset.toInt())
        .map { it.symbolDeclaration(UsageViewShortNameLocation.INSTANCE) }
        .asFlow()
    }
  }

  override suspend fun findTypeDefinition(origin: SourcePosition): Flow<SymbolDefinition> {
    val (docInfo, project) = ws.findDocument(origin.documentIdOrFail())
    if (project == null) return emptyFlow()
    val editor = FleetEditor.create(project, docInfo)
    return smartReadActionNoWaiting(project, TypeDefinitionLookup(this, origin, project, docInfo, editor))
  }

  override suspend fun findReference(origin: SourcePosition): NavigationReference? {
    val (docInfo, project) = ws.findDocument(origin.documentIdOrFail())
    if (project == null) return null
    val editor = FleetEditor.create(project, docInfo)
    return smartReadActionNoWaiting(project) {
      validate(origin)
      ReferenceLookup(project, docInfo, origin, editor)()
    }
  }

  /**
   * Null when there is no project, no PSI file, no target at the offset or no handler for the
   * target.
   */
  override suspend fun findUsages(origin: SourcePosition, scope: NavigationApi.Scope): FindUsagesResult? {
    val (docInfo, project) = ws.findDocument(origin.documentIdOrFail())
    if (project == null) return null
    val editor = FleetEditor.create(project, docInfo)
    val target = smartReadActionNoWaiting(project) {
      validate(origin)
      // A document without PSI ends the read action with null, which the elvis below turns into a
      // null result.
      PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: return@smartReadActionNoWaiting null
      TargetElementUtil.getInstance().findTargetElement(editor, TargetElementUtil.getInstance().allAccepted, origin.offset.toInt())
    } ?: return null
    // The cast throws ClassCastException if the project's FindManager is another implementation.
    val findManager = FindManager.getInstance(project) as FindManagerImpl
    val handler = smartReadActionNoWaiting(project, FindUsagesHandlerLambda(findManager, target, scope.searchScope(project))) ?: return null
    val searcher = createUsageSearcher(handler)
    // The order of this list is shared: rule i is bit i of each usage's filter set, and the
    // protocol rules sent beside them use the same list.
    val rules = UsageFilteringRuleProvider.EP_NAME.extensionList.flatMap { it.getApplicableRules(project) }
    val presentation = readAction { targetPresentation(target).run { UsagesTargetPresentation(presentableText, icon?.toProtocolIcon()) } }
    val usages = channelFlow {
      // The search runs under a progress indicator in the channel's producer coroutine.
      runUnderIndicator {
        // UniqueProcessor skips usages already seen; trySendBlocking blocks the search while the
        // channel is full, and a failed send, e.g. after the channel closed, returns false and
        // stops the search.
        UsageGeneration(searcher, CommonProcessors.UniqueProcessor { usage -> trySendBlocking(usage).isSuccess })()
      }
    }.mapNotNull { usage -> readAction { usage.toProtocolUsage(rules) } }
    return FindUsagesResult(listOf(presentation), rules.toProtocolRules(), usages.chunked(FindUsagesBySearchTargetsChunk))
  }

  /**
   * Everything and AllProject map to the same all-scope; only ProjectFiles narrows the search.
   */
  private fun NavigationApi.Scope.searchScope(project: Project): GlobalSearchScope = when (this) {
    NavigationApi.Scope.Everything, NavigationApi.Scope.AllProject -> GlobalSearchScope.allScope(project)
    NavigationApi.Scope.ProjectFiles -> GlobalSearchScope.projectScope(project)
  }
}

/** The usage as the workspace shows it: its range, line with preview, the filters it passes and its access; null outside a file. */
private fun Usage.toProtocolUsage(rules: List<UsageFilteringRule>): fleet.protocol.code.navigation.Usage? {
  // Only adapted UsageInfo usages with an element, a file, a virtual file, a document and a
  // navigation range are kept.
  val info = (this as? UsageInfo2UsageAdapter)?.usageInfo ?: return null
  val element = info.element ?: return null
  val file = element.containingFile ?: return null
  val address = file.virtualFile?.let { fileAddress(it) } ?: return null
  val document = PsiDocumentManager.getInstance(element.project).getDocument(file) ?: return null
  val range = info.navigationRange ?: return null
  // The line of the range start; e.g. a range at offset 57 on a line starting at 50 gives
  // lineStartOffset 50 and that whole line as preview.
  val line = document.getLineNumber(range.startOffset)
  val lineStart = document.getLineStartOffset(line)
  // Bit i is set when rule i shows this usage, matching the rule order in findUsages.
  val filters = BitSet().apply { rules.forEachIndexed { index, rule -> if (rule.isVisible(this@toProtocolUsage)) set(index) } }
  // Null when no detector handles the element.
  val access = ReadWriteAccessDetector.findDetector(element)?.getExpressionAccess(element)
  return fleet.protocol.code.navigation.Usage(
    location = SourceLocation(address, range.toProtocol()),
    line = line.toLong(),
    icon = null,
    linePreview = document.getText(com.intellij.openapi.util.TextRange(lineStart, document.getLineEndOffset(line))),
    lineStartOffset = lineStart.toLong(),
    usageType = null,
    filterResult = filters,
    access = access.toProtocolAccess(),
  )
}
