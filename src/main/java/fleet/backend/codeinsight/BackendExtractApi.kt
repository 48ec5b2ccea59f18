/*
 * Handles extract-refactoring requests by finding a workspace document and its PSI file, then
 * handing the work to an ExtractProvider extension whose type name matches and which reports
 * itself available at the relevant offset. The methods cover four requests: listing the types
 * available at a position, finding candidate expressions in a selection, collecting targets and
 * occurrences for an expression, and applying an extraction to a target. Every method stops early
 * when the document has no project, returning an empty list, an RpcResult failure or an exception
 * depending on the method.
 */
package fleet.backend.codeinsight

import andel.text.TextRange

import com.intellij.openapi.progress.withModalProgressIndicator
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

import fleet.api.FileDescriptor
import fleet.api.RpcResult
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.toRpcResult
import fleet.backend.readAction
import fleet.backend.runProgressAsyncInSmartRead
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.ExtractTarget
import fleet.protocol.code.extract.ExtractTypeCacheHint

class BackendExtractApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), ExtractApi {
  override suspend fun getAvailableExtractTypes(position: SourcePosition): Pair<List<String>, ExtractTypeCacheHint> {
    val (doc, project) = ws.findDocument(documentIdOrFail(position))
    // Without a project there is no PSI to query, so the answer is an empty list tagged NONE.
    if (project == null) return Pair(emptyList(), ExtractTypeCacheHint.NONE)

    return readAction {
      position.validate()
      val psi = PsiDocumentManager.getInstance(project).getPsiFile(doc.document) ?: return@readAction Pair(emptyList(), ExtractTypeCacheHint.NONE)
      val epOffset = position.offset.toInt()
      // Several providers can share one type, so names are deduplicated: two available providers
      // of the same type give one entry. LANGUAGE is returned whenever a PSI file exists, even if
      // the list is empty.
      val extractTypes = ExtractProvider.EP.extensions
        .filter {
          it.isAvailable(psi, epOffset)
        }.map { it.type.apiName }
        .distinct()

      Pair(extractTypes, ExtractTypeCacheHint.LANGUAGE)
    }
  }

  override suspend fun getExpressions(selection: SourceLocation, type: String): RpcResult<List<SourceLocation>, String> {
    val selectionRange = selection.targetRange
    // The cast throws if the selection refers to anything other than a document.
    val file = selection.file as FileDescriptor.Document
    val (doc, project) = ws.findDocument(file.documentId)
    if (project == null) return RpcResult.failure("No project set for this document")
    return runProgressAsyncInSmartRead("Finding extract expressions", project) {
      file.validate()
      val psi = PsiDocumentManager.getInstance(project).getPsiFile(doc.document) ?: return@runProgressAsyncInSmartRead RpcResult.failure("Could not find psi file")
      // Availability is tested at the start offset of the selection.
      val provider = ExtractProvider.EP.findFirstSafe { it.matchesProvider(type, psi, selectionRange) }
                     ?: return@runProgressAsyncInSmartRead RpcResult.failure("Not available for this file")
      // Each found expression's range is converted back to protocol form within the same file.
      provider.getExpressions(psi, selectionRange.toTextRange())
        .map { expr -> file.atRange(expr.textRange.toProtocol()) }
        .toRpcResult()
    }
  }

  override suspend fun getTargetsAndOccurrences(expression: SourceLocation, type: String): Pair<List<ExtractTarget>, List<SourceLocation>> {
    val expressionRange = expression.targetRange
    val expressionFile = expression.file as FileDescriptor.Document
    val (doc, project) = ws.findDocument(expressionFile.documentId)
    // Unlike getExpressions, a missing project here throws rather than returning a failure value.
    if (project == null) throw IllegalArgumentException("No project set for this document")
    return runProgressAsyncInSmartRead("Finding targets and occurrences", project) {
      collectTargetsAndOccurrences(expressionFile, project, doc, expressionRange, type, expression)
    }
  }

  override suspend fun applyExtract(expression: SourceLocation, type: String, target: ExtractTarget): Map<String, DaemonApi.QuickFixResponse> {
    val expressionFile = expression.file as FileDescriptor.Document
    val (doc, project) = ws.findDocument(expressionFile.documentId)
    if (project == null) throw IllegalArgumentException("No project set for this document")
    return withModalProgressIndicator(project, "Preparing extraction") {
      expressionFile.validate()
      val psi = readAction {
        PsiDocumentManager.getInstance(project).getPsiFile(doc.document)
      }!!
      val expressionRange = expression.targetRange
      // As in matchesProvider, availability is checked only at the expression's start offset.
      val offset = expressionRange.start.toInt()
      val provider = readAction {
        ExtractProvider.EP.findFirstSafe { it.type.apiName == type && it.isAvailable(psi, offset) }
      } ?: throw IllegalStateException("Not available for this file")

      provider.extractByRanges(ws, psi, expressionRange, target.location.targetRange)
    }
  }

  companion object {
    /**
     * A provider matches when its type name equals the requested one and it is available at the
     * range start.
     */
    private fun ExtractProvider<*, *, *>.matchesProvider(type: String, file: PsiFile, range: TextRange): Boolean =
      this.type.apiName == type && this.isAvailable(file, range.start.toInt())
  }
}
