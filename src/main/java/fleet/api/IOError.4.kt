package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {
  /**
   * SerialName pins the wire discriminator, so renaming this class keeps the format.
   */
  @Serializable
  @SerialName("DirectoryNotEmpty")
  data class DirectoryNotEmpty(
    val message: String
  ) : IOError()
}
