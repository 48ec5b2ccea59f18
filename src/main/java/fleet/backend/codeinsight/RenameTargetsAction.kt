/*
 * Computes the rename targets at a source position after the renamer validates that position. It
 * finds the PSI file for the document, collects the symbols at the offset and keeps only elements
 * that are renameable and have no prohibition status. Each surviving element gets a random id, and
 * its project and pointer are stored in the renamer's handler registry under that id, so later
 * rename steps look them up by the ids returned here.
 */
package fleet.backend.codeinsight

import com.intellij.model.psi.PsiSymbolService
import com.intellij.model.psi.impl.targetDeclarationAndReferenceSymbols
import com.intellij.model.psi.impl.targetSymbols
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.toRpcResult
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.rename.RenameTarget
import fleet.util.UID

internal class RenameTargetsAction(
  private val renamer: BackendRenamer,
  private val sourcePosition: SourcePosition,
  private val project: Project,
  private val docInfo: DocumentInfo,
  private val allowResolve: Boolean) : (ProgressIndicator) -> RpcResult<List<RenameTarget>, String> {

  override fun invoke(it: ProgressIndicator): RpcResult<List<RenameTarget>, String> {
    renamer.validate(sourcePosition)
    // A document with no PSI file yields an empty success rather than a failure.
    val file = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: return emptyList<RenameTarget>().toRpcResult()
    // Without resolve, give up early when nothing is declared or referenced at the offset
    if (!allowResolve && targetDeclarationAndReferenceSymbols(file, sourcePosition.offset.toInt()).first.isEmpty()) {
      return emptyList<RenameTarget>().toRpcResult()
    }
    val symbols = targetSymbols(file, sourcePosition.offset.toInt())
    if (symbols.isEmpty()) {
      return emptyList<RenameTarget>().toRpcResult()
    }
    val elements = symbols.mapNotNull { symbol -> PsiSymbolService.getInstance().extractElementFromSymbol(symbol) }
                     .filter { element -> element.isRenameable() }
                     .map { element -> element to element.getRenameabilityStatusIfProhibited() }
    // This also holds when no element survived filtering, because all() is true on an empty list,
    // so that case fails with the generic message.
    if (elements.all { symbol -> symbol.second != null })
      return RpcResult.failure(elements.firstOrNull()?.second ?: "Can't rename target")
    return elements
      .filter { it.second == null }
      .map { PsiElementRenameTarget(it.first) }
      .map {
        RenameTarget(id = UID.random(), symbolDeclaration = it.toSymbolDeclaration()).also { target ->
          renamer.renameHandlersRegistry[target.id] = BackendRenamer.RenamerData(project, it.createPointer(), Ref())
        }
      }
      .toRpcResult()
  }
}
