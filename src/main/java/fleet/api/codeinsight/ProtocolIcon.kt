/*
 * Serializable icon reference taking one of two forms, a string id or a document media type.
 */
package fleet.api.codeinsight

import kotlinx.serialization.Serializable

@Serializable
sealed class ProtocolIcon {
  @Serializable
  data class Id(val id: String) : ProtocolIcon()

  @Serializable
  data class MediaType(val mediaType: fleet.api.workspace.document.MediaType) : ProtocolIcon()

}
