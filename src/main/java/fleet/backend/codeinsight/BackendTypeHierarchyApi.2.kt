package fleet.backend.codeinsight

import com.intellij.openapi.application.readAction
import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.navigation.FindSymbolDefinitionResult
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.TypeHierarchyApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

class BackendTypeHierarchyApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), TypeHierarchyApi {
  override suspend fun getSuperSymbols(elementPosition: SourcePosition): Flow<SymbolDefinition> {
    val (file, project) = ws.findDocument(elementPosition.documentIdOrFail())
    // A document outside any project yields an empty flow.
    if (project == null) return emptyFlow()
    // Unlike a missing project, a file without PSI fails here instead of giving an empty result.
    val psiFile = readAction { file.psiFile(project) } ?: error("couldn't find psifile for $file")

    return smartReadActionNoWaiting(project) {
      val element = typeInHierachyUtils.argumentServerPsiElement(psiFile, elementPosition)
      // don't provide "super symbols" in interactive mode
      if (typeInHierachyUtils.isInteractive(element)) return@smartReadActionNoWaiting emptyFlow()
      // Each emitted (symbols, scope) pair becomes one definition; symbols that convert to null
      // are dropped before merging.
      typeInHierachyUtils.getSymbolsFromElement(element).map { (symbols, scope) ->
        mergeSymbols(symbols.mapNotNull { it.toSymbolDefinition() }, scope)
      }
    }
  }

  override suspend fun getSubSymbols(elementPosition: SourcePosition): FindSymbolDefinitionResult {
    val (file, project) = ws.findDocument(elementPosition.documentIdOrFail())
    // No project gives an empty list and an empty flow.
    if (project == null) return FindSymbolDefinitionResult(emptyList(), emptyFlow())
    val editor = FleetEditor.create(project, file)

    return smartReadActionNoWaiting(project) {
      val (relevantTypes, subtypesSymbols) = typeInHierachyUtils.createDerivedTypesHierarchyFlow(elementPosition, editor)
      // Relevant types are converted inside the read action; subtypes stay a flow and pass through
      // unchanged.
      FindSymbolDefinitionResult(relevantTypes.mapNotNull { it.toSymbolDefinition() }, subtypesSymbols)
    }
  }
}
