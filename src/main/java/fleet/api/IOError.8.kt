package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {
  /**
   * Fixes the serialized type name, so renaming this class keeps payloads compatible.
   */
  @SerialName("Other")
  @Serializable
  data class Other(val message: String) : fleet.api.IOError()
}
