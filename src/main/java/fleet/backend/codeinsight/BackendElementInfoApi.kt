/*
 * Answers expression-type queries by locating the document in the workspace, choosing the
 * platform's expression-type handlers for the language at the start of the range, and streaming
 * one result per expression found. Each hint is computed in its own smart read action as the flow
 * is collected, then turned from HTML into plain text.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.hint.ShowExpressionTypeHandler
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.util.text.Strings
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiUtilCore
import fleet.api.SourceLocation
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.elementInfo.ExpressionTypeInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

class BackendElementInfoApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), ElementInfoApi {
  override suspend fun getExpressionTypes(location: SourceLocation): Flow<ExpressionTypeInfo> {
    val (docInfo, project) = ws.findDocument(location.documentIdOrFail())
    // A document without a project yields an empty flow rather than an error.
    if (project == null) return emptyFlow()
    return smartReadActionNoWaiting(project) {
      validate(location)
      expressionTypeFlow(project, docInfo.document, location.targetRange.toTextRange())
    }
  }

  private fun expressionTypeFlow(
    project: Project,
    document: Document,
    textRange: TextRange,
  ): Flow<ExpressionTypeInfo> {
    val file = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return emptyFlow()
    // The language is taken at the range's start offset, so in a mixed-language file the handlers
    // follow that point, with the file's base language passed alongside.
    val language = PsiUtilCore.getLanguageAtOffset(file, textRange.startOffset)
    val handlers = ShowExpressionTypeHandler.getHandlers(project, language, file.viewProvider.baseLanguage)
    if (handlers.isEmpty()) return emptyFlow()
    val expressions = ShowExpressionTypeHandler.getExpressions(file, textRange, document, handlers)
    if (expressions.isEmpty()) return emptyFlow()
    return flow {
      for ((expression, provider) in expressions) {
        // Each emission opens a fresh smart read action, so hints are computed only when the
        // collector pulls them.
        emit(smartReadAction(project) {
          val informationHint = provider.getInformationHint(expression)
          // Tags are stripped before entities are decoded, so a decoded "<" is never taken for a
          // tag. For example, "List&lt;String&gt;" becomes "List<String>".
          ExpressionTypeInfo(expression.textRange.toProtocol(), unescapeXmlEntities(StringUtil.stripHtml(informationHint, true)))
        })
      }
    }
  }

  companion object {
    /**
     * REPLACES_REFS and REPLACES_DISP pair up by index, so both lists must keep the same length
     * and order, e.g. "&rarr;" becomes "->".
     */
    private val REPLACES_REFS: List<String> =
      listOf<String>("&lt;", "&gt;", "&amp;", "&#39;", "&quot;", "&rarr;")
    private val REPLACES_DISP: List<String> =
      listOf<String>("<", ">", "&", "'", "\"", "->")

    fun unescapeXmlEntities(text: String): String {
      return Strings.replace(text, REPLACES_REFS, REPLACES_DISP)
    }
  }
}
