package fleet.api.workspace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CodeInsightEvent {
  /**
   * The explicit SerialName keeps the wire type tag fixed if the class is renamed.
   */
  @Serializable
  @SerialName("DocumentClosed")
  data class DocumentClosed(val documentId: CodeInsightDocumentId) : CodeInsightEvent()
}
