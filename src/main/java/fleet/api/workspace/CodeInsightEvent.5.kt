package fleet.api.workspace

import fleet.api.workspace.document.MediaType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CodeInsightEvent {
  /**
   * SerialName fixes the polymorphic type tag, so renaming this class keeps the wire format.
   */
  @Serializable
  @SerialName("DocumentProfileChanged")
  data class DocumentProfileChanged(
    public val documentId: CodeInsightDocumentId,
    public val newDocumentLocation: DocumentLocation,
    public val newDocumentMediaType: MediaType?,
  ) : CodeInsightEvent()
}
