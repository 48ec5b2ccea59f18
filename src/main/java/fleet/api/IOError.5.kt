package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {
  /**
   * The serialized type tag stays "FileAlreadyExists" even if this class is renamed.
   */
  @Serializable
  @SerialName("FileAlreadyExists")
  data class FileAlreadyExists(val message: String)  : IOError()
}
