/*
 * Models a path root as either the Unix slash or a Windows drive, each printing as its own text.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Root {
  @Serializable
  @SerialName("/")
  object Unix : Root() {
    override fun toString(): String {
      return "/"
    }
  }

  @Serializable
  @SerialName("drive")
  data class Windows(val drive: String) : Root() {
    override fun toString(): String {
      // Returns the stored drive text unchanged, with no separator added.
      return drive
    }
  }
}
