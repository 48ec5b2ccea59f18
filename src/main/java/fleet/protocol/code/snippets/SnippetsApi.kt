package fleet.protocol.code.snippets

import andel.operation.Operation
import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.api.RpcResult
import fleet.api.SourceLocation
import fleet.api.codeinsight.CodeInsightApi
import fleet.protocol.code.completion.CompletionItem
import fleet.rpc.core.RemoteObject
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Computes the values of snippet variables from their template expressions while the user fills a snippet in. */
interface SnippetsApi : CodeInsightApi {
  suspend fun createResolveSession(request: ResolveSessionRequest): SnippetsResolveSession?

  interface SnippetsResolveSession : RemoteObject {
    /** The edit that sets the recomputed variables, or a failure carrying the request's snippet id. */
    suspend fun resolve(request: ResolveRequest): RpcResult<ResolveResponse, UID>

    suspend fun getCompletionItems(request: CompletionItemsRequest): List<CompletionItem.Basic>
  }

  @Serializable
  data class ResolveSessionRequest(
    val documentDescriptor: FileDescriptor,
    val expressions: List<VariableExpression>,
    val shortenReferences: Boolean,
  )

  /** A variable and the template expression that computes it. */
  @Serializable
  data class VariableExpression(val name: String, val expressionString: String)

  @Serializable
  data class ResolveRequest(
    val snippetId: UID,
    val snippetBorders: SourceLocation,
    val affectedScope: AffectedScope,
    val segments: List<SegmentVariable>,
  ) {
    val snippetRange: TextRange get() = snippetBorders.targetRange
  }

  /** Which variables to recompute: all, or those that depend on the placeholder at [Particular.index]. */
  @Serializable
  sealed class AffectedScope {
    @Serializable
    @SerialName("All")
    object All : AffectedScope()

    @Serializable
    @SerialName("Particular")
    data class Particular(val index: Int) : AffectedScope()
  }

  @Serializable
  data class SegmentVariable(val name: String, val placeholderIndex: Int, val interval: TextRange, val defaultValue: String)

  @Serializable
  data class ResolveResponse(val timestamp: Long, val operation: Operation?, val snippetId: UID)

  @Serializable
  data class CompletionItemsRequest(val snippetId: UID, val placeholderIndex: Int)
}
