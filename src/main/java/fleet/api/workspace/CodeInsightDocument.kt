package fleet.api.workspace

import fleet.api.workspace.document.MediaType
import fleet.rpc.FleetApi
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class CodeInsightDocumentId(val id: UID)

/** A document of the workspace as code insight sees it: where it is, its kind and its current text. */
@Serializable
data class CodeInsightDocument(
  val id: CodeInsightDocumentId,
  val location: DocumentLocation,
  val mediaType: MediaType?,
  val text: String,
  val timestamp: Long,
  val lastEditId: UID?,
)

/** The workspace's side of code insight: the documents and editors open now, then their changes. */
interface CodeInsightGateway : FleetApi {
  suspend fun state(): CodeInsightSubscription
}
