/*
 * Serves snippet variable resolution for one workspace document. createResolveSession builds an
 * internal ResolveSession from the request, then wraps it in an RPC session object whose resolve
 * calls forward to it. The internal session is built only if the document's project and a
 * non-empty PSI file are found, and if the dependencies between the parsed variable expressions
 * form no cycle. Any failed check yields null instead of a session. This backend does not offer
 * completion items.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.template.impl.MacroCallNode
import com.intellij.codeInsight.template.impl.MacroParser
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.psi.PsiDocumentManager
import fleet.api.RpcResult
import fleet.backend.readAction
import fleet.backend.FleetEditor
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.snippets.SnippetsApi
import fleet.protocol.code.snippets.SnippetsApi.CompletionItemsRequest
import fleet.protocol.code.snippets.SnippetsApi.ResolveRequest
import fleet.protocol.code.snippets.SnippetsApi.ResolveResponse
import fleet.protocol.code.snippets.SnippetsApi.ResolveSessionRequest
import fleet.protocol.code.snippets.SnippetsApi.SnippetsResolveSession
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal class BackendSnippets(ws: BackendWorkspace) : WorkspaceAwareApi(ws), SnippetsApi {
  override suspend fun createResolveSession(request: ResolveSessionRequest): SnippetsResolveSession? {
    val internalSession = createInternalSession(request) ?: return null
    return object : SnippetsResolveSession {
      /**
       * A fresh random uid per session object gives each session its own path.
       */
      val uid: UID = UID.random()

      override suspend fun resolve(request: ResolveRequest): RpcResult<ResolveResponse, UID> {
        val response = internalSession.resolveVariables(request)
        // A null result from resolveVariables becomes a Failure carrying the request's snippet id.
        return response?.let { RpcResult.Success(response) } ?: RpcResult.Failure(request.snippetId)
      }

      override suspend fun getCompletionItems(request: CompletionItemsRequest): List<CompletionItem.Basic> {
        throw UnsupportedOperationException("get smart mode completion items is not supported by ij backend")
      }

      override suspend fun clientDispose() {
      }

      override val path: String get() = "snippet#vars#$uid"
    }
  }

  private suspend fun createInternalSession(request: ResolveSessionRequest): ResolveSession? {
    val documentId = documentIdOrFail(request.documentDescriptor)
    val (docInfo, project) = ws.findDocument(documentId)
    if (project == null) {
      logger.error { "createInternalSession# the 'project' is null, can not create a ResolveSession" }
      return null
    }

    val file = readAction {
      PsiDocumentManager.getInstance(project)?.getPsiFile(docInfo.document)
    } ?: return null
    // An empty file gives no session.
    if (file.textLength == 0) {
      return null
    }
    // The editor is created only after the project and file checks pass.
    val editor = FleetEditor.Companion.create(project, docInfo)

    // If two expressions share a name, associateBy keeps the last one.
    val expressions = request.expressions.associateBy { it.name }
    val parsedExpressions = expressions.mapValues { (_, expression) ->
      MacroParser.parse(expression.expressionString)
    }
    // Only direct variable arguments of a macro call become edges. For example, x = f(y, "a")
    // yields just x→y, and an expression that is not a macro call yields no edges.
    val variableDeps = parsedExpressions.flatMap { (lhsVar, expression) ->
      if (expression is MacroCallNode) {
        expression.parameters.mapNotNull { param ->
          if (param is VariableNode) {
            Dependency(from = lhsVar, to = param.name)
          }
          else {
            null
          }
        }
      }
      else {
        emptyList<Dependency>()
      }
    }

    // A cycle, such as a→b together with b→a, makes this method return null.
    val hasCycle = variableDeps.buildGraphAndFindCycle()
    if (hasCycle) {
      logger.warn { "Can not create ResolveSession: provided set of expressions has cycle among them: ${request.expressions}" }
      return null
    }

    return ResolveSession(editor, file, project, parsedExpressions, variableDeps, ws, request.shortenReferences)
  }

  companion object {
    internal val logger: KLogger = KLoggers.logger(BackendSnippets::class)
  }
}
