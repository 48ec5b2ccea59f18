/*
 * Answers symbol queries from the Fleet protocol by reading IntelliJ PSI under smart read actions.
 * Workspace-wide search starts the Search Everywhere symbol contributors of each indexed project
 * and merges their results into one flow. Each result is turned into a BackendWorkspaceSymbol and
 * folded through FilteringState, which drops duplicates and emits numbered add and remove deltas.
 * Document search instead walks one file's PSI tree for named declarations. Documentation links
 * are resolved in two read actions joined by a target pointer.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.ide.actions.searcheverywhere.PSIPresentationBgRendererWrapper
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SymbolSearchEverywhereContributor
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.lang.documentation.impl.documentationTargets
import com.intellij.lang.documentation.impl.resolveLinkToTarget
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.search.GlobalSearchScope
import fleet.api.SourcePosition
import fleet.backend.codeinsight.sourceLocation
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.ui.toProtocolIcon
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.code.symbols.FoundSymbolsDelta
import fleet.protocol.code.symbols.WorkspaceSymbol
import fleet.util.UID
import fleet.util.async.conflateReduce
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.take

class BackendFindSymbolsApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), FindSymbolApi {

  override suspend fun findSymbolInDocumentation(url: String, context: SourcePosition): SymbolDefinition? {
    if (!url.startsWith("psi_element://")) return null

    val (projectModel, project) = ws.findDocument(context.documentIdOrFail())
    if (project == null) return null

    return smartReadActionNoWaiting(project) {
      validate(context)
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(projectModel.document) ?: return@smartReadActionNoWaiting null

      // If there is no documentation target at the offset, or more than one, the result is null.
      val singleOrNullTarget = documentationTargets(psiFile, context.offset.toInt()).singleOrNull() ?: return@smartReadActionNoWaiting null
      // A pointer is returned because the target is used again after this read action has ended.
      singleOrNullTarget.createPointer()
    }
      ?.let { pointer -> resolveLinkToTarget(pointer, url) }
      ?.let { resolved ->
        smartReadActionNoWaiting(project) {
          // The pointer is dereferenced in a fresh smart read action; null if the element no
          // longer resolves.
          resolved.dereference()?.let(this::toSymbolDefinition)
        }
      }
  }

  override suspend fun findSymbols(query: String, primeSymbolsOnly: Boolean, includeNonProjectSymbols: Boolean, limit: Int): Flow<List<FoundSymbolsDelta>> {
    // Contributor flows are collected concurrently, so results from different projects and
    // contributors interleave in arrival order.
    val unfilteredSymbolsFlow = constructContributorsList(includeNonProjectSymbols).flatMapMerge { contributor ->
      contributor.searchAsFlow(query, limit)
    }
      .map { listOf(it) }
      // batch results that arrive while the collector is still busy
      .conflateReduce { a, b -> a + b }

    val filteredSymbolIndexSnapshots = unfilteredSymbolsFlow
      .map { items -> items.mapNotNull { tryUnwrapAsNavigatablePsiElement(it) } }
      .map { toBackendWorkspaceSymbols(it) }
      .scan(FilteringState(emptyList(), emptyList(), emptyList(), 0)) { state, symbols ->
        state.mutate(symbols)
      }
      .logTotalCountFoundOnComplete()

    return filteredSymbolIndexSnapshots
      .map { it.deltaCommandsToIssue }
      .filter { it.isNotEmpty() }
  }

  // Remembers the last emitted state so the total count can be logged once the flow completes.
  private fun Flow<FilteringState>.logTotalCountFoundOnComplete(): Flow<FilteringState> {
    var lastState: FilteringState? = null
    return flow {
      this@logTotalCountFoundOnComplete.collect { state ->
        lastState = state
        emit(state)
      }
    }.onCompletion { t ->
      if (t == null) {
        // This runs only when the flow ends without an exception, so a cancelled or failed search
        // logs nothing.
        logger.info { "Search completed, ${lastState?.foundItems?.size ?: 0} symbols found" }
      }
    }
  }

  /**
   * One read action covers the whole batch rather than one per symbol.
   */
  suspend fun toBackendWorkspaceSymbols(symbols: List<NavigatablePsiElement>): List<BackendWorkspaceSymbol> =
    readAction { symbols.map { BackendWorkspaceSymbol(it) } }

  private fun constructContributorsList(includeNonProjectSymbols: Boolean): Flow<PSIPresentationBgRendererWrapper> =
    flow {
      // Projects that are still indexing are skipped entirely.
      val contributors = ws.projects.values.map { it.ijProject }.filter { !DumbService.isDumb(it) }.flatMap { project ->
        val event = AnActionEvent.createFromDataContext("", null) { dataId ->
          if (CommonDataKeys.PROJECT.`is`(dataId)) project
          else null
        }
        // includeNonProjectSymbols widens the scope from project content to everything, libraries
        // included.
        val projectScope = if (includeNonProjectSymbols) GlobalSearchScope.allScope(project) else GlobalSearchScope.projectScope(project)
        // Only available extensions whose provider id equals the symbol contributor's simple class
        // name and that are PSIPresentationBgRendererWrapper instances are kept. Each of these
        // gets the chosen scope.
        SearchEverywhereContributor.EP_NAME.extensionList.filter { it.isAvailable(project) }
          .map { it.createContributor(event) }
          .filter { contributor -> contributor.searchProviderId == SymbolSearchEverywhereContributor::class.java.simpleName }
          .mapNotNull { contributor ->
            (contributor as? PSIPresentationBgRendererWrapper)?.apply {
              setScope(ScopeDescriptor(projectScope))
            }
          }
      }
      for (contributor in contributors) {
        emit(contributor)
      }
    }.flowOn(Dispatchers.EDT)

  private fun SearchEverywhereContributor<Any>.searchAsFlow(query: String, limit: Int): Flow<Any> = channelFlow {
    // Returning false from the callback stops fetchElements. Once take has its limit, the channel
    // closes, trySendBlocking fails and fetching ends. While the buffer is full, trySendBlocking
    // blocks the fetching thread.
    fetchElements(query, EmptyProgressIndicator()) { item -> trySendBlocking(item).isSuccess }
  }.buffer(limit).take(limit)
    .retry { e ->
      logger.info { "Retrying search for \"$query\" in $searchProviderId: $e" }
      // Only IndexNotReadyException restarts the search from scratch. Other errors fall through to
      // catch.
      e is IndexNotReadyException
    }
    .catch { e ->
      logger.info { "Search for \"$query\" in $searchProviderId failed: $e" }
    }

  internal fun tryUnwrapAsNavigatablePsiElement(item: Any?): NavigatablePsiElement? {
    // A wrapper counts only if its inner item is itself navigatable. Anything else yields null and
    // is dropped by the caller.
    return when (item) {
      is NavigatablePsiElement -> item
      is PSIPresentationBgRendererWrapper.PsiItemWithPresentation -> item.item as? NavigatablePsiElement
      else -> null
    }
  }

  override suspend fun findSymbolsInDocument(documentId: UID, query: String, primeSymbolsOnly: Boolean): List<WorkspaceSymbol> {
    val (docInfo, project) = ws.findDocument(documentId)
    if (project == null) return emptyList()
    return smartReadActionNoWaiting(project) {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: return@smartReadActionNoWaiting emptyList()
      // the document's declarations (named elements that own their name identifier) whose names hold the query
      generateSequence(listOf<PsiElement>(psiFile)) { level -> level.flatMap { it.children.asList() }.takeIf { it.isNotEmpty() } }
        .flatten()
        .filterIsInstance<NavigatablePsiElement>()
        .filter { it is PsiNameIdentifierOwner && it.nameIdentifier != null && it.name?.contains(query, ignoreCase = true) == true }
        .sortedBy { it.textOffset }
        .map { BackendWorkspaceSymbol(it).workspaceSymbol }
        .toList()
    }
  }

  /** The definition of a documentation target that can be navigated to. */
  private fun toSymbolDefinition(target: DocumentationTarget): SymbolDefinition? {
    // A target with no navigatable, or one without a source location, gives no definition.
    val location = target.navigatable?.sourceLocation() ?: return null
    val presentation = target.computePresentation()
    return SymbolDefinition(location, SymbolDefinition.Presentation(presentation.icon.toProtocolIcon(), presentation.presentableText))
  }

  /**
   * foundItems and foundItemsIds are parallel lists: the id at index i belongs to the symbol at
   * index i. deltaCommandsToIssue holds only the deltas made by the latest mutate call.
   */
  internal data class FilteringState(val deltaCommandsToIssue: List<FoundSymbolsDelta>,
                                    val foundItems: List<BackendWorkspaceSymbol>,
                                    val foundItemsIds: List<Int>,
                                    val nextAvailableIndex: Int) {
    /**
     * copy runs the constructor again, so every new state builds its own provider.
     */
    val equalityProvider = BackendWorkspaceSymbolEqualityProvider.createFromAllExistingProviders()

    suspend fun mutate(newSymbols: List<BackendWorkspaceSymbol>): FilteringState {
      val deltaCommandsToIssueMutList = mutableListOf<FoundSymbolsDelta>()
      val foundItemsMutList = foundItems.toMutableList()
      val foundItemsIdsMutList = foundItemsIds.toMutableList()
      var nextId = nextAvailableIndex
      // Each symbol is compared against the list as it stands, including symbols added earlier in
      // the same batch.
      for (backendWorkspaceSymbol in newSymbols) {
        val result = readAction { equalityProvider.compareSymbols(backendWorkspaceSymbol, foundItemsMutList) }

        when (result) {
          // A new symbol gets nextId. Example: ids [0, 1] with next 2 become [0, 1, 2] with next
          // 3, plus ToAdd(2, …). Ids are never reused.
          null -> {
            foundItemsMutList.add(backendWorkspaceSymbol)
            foundItemsIdsMutList.add(nextId)
            nextId++
            deltaCommandsToIssueMutList.add(FoundSymbolsDelta.ToAdd(foundItemsIdsMutList.last(), foundItemsMutList.last().workspaceSymbol))
          }
          is BackendWorkspaceSymbolEqualityProvider.ComparisonResult.Replace -> {
            // Ids are read before any removal because the indexes refer to positions in the list
            // as it was.
            val ids = result.toBeReplaced.map { foundItemsIdsMutList[it.index] }
            // Removing from the highest index down keeps the lower indexes valid. For indexes 1
            // and 3, 3 goes first, then 1.
            result.toBeReplaced.sortedByDescending { it.index }.forEach {
              foundItemsIdsMutList.removeAt(it.index)
              foundItemsMutList.removeAt(it.index)
            }
            foundItemsMutList.add(backendWorkspaceSymbol)
            foundItemsIdsMutList.add(nextId)
            nextId++
            deltaCommandsToIssueMutList.add(FoundSymbolsDelta.ToRemove(ids))
            // The replacement gets a fresh id, and its ToAdd follows the ToRemove for the ids it
            // displaces.
            deltaCommandsToIssueMutList.add(FoundSymbolsDelta.ToAdd(foundItemsIdsMutList.last(), backendWorkspaceSymbol.workspaceSymbol))
          }
          BackendWorkspaceSymbolEqualityProvider.ComparisonResult.Skip -> {
            // drop symbol, equivalent has been already found.
          }
        }
      }
      return copy(deltaCommandsToIssueMutList, foundItemsMutList, foundItemsIdsMutList, nextId)
    }
  }

  internal companion object {
    const val SEARCH_RESULT_PUSH_TIMEOUT: Long = 1000

    val logger = KLoggers.logger(BackendFindSymbolsApi::class)
  }
}

// Strips one pair of enclosing parentheses, if present.
internal fun String?.unwrapParentheses(): String? {
  if (this == null) return null
  if (!startsWith("(")) return this
  if (!endsWith(")")) return this
  // Only the first and last characters are checked. "(a)" becomes "a", "()" becomes "", and
  // "(a)(b)" becomes "a)(b". A lone "(" does not end with ")", so it is returned unchanged.
  return substring(1, length - 1)
}
