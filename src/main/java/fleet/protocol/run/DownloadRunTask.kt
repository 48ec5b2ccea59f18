/*
 * Serializable task naming a versioned dependency to fetch from a URI and optionally unzip;
 * executable paths default to empty.
 */
package fleet.protocol.run

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownloadRunTask(
  @SerialName("dependency_name")
  val name: String,
  val version: String,
  val uri: String,
  val unzip: Boolean,
  val executablePaths: List<String> = emptyList()
) : Task
{
  companion object {
    /**
     * The type tag lives in the companion, so it is not a serialized field.
     */
    val TYPE = TaskType("download")
  }
}
