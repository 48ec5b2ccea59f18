package fleet.api

import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A file as code insight names it: by its [Address] on a host, or as an open [Document] of the workspace.
 */
@Serializable
sealed class FileDescriptor : Location {
  @Serializable
  @SerialName("Address")
  data class Address(val address: FileAddress) : FileDescriptor()

  @Serializable
  @SerialName("Document")
  data class Document(val documentId: UID) : FileDescriptor()
}

/** A location inside one [file]. */
sealed interface LocationInFile : Location {
  val file: FileDescriptor
}
