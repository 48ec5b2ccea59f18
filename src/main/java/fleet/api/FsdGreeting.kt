package fleet.api

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

/**
 * Greeting carrying the route, host name, operating system, case sensitivity flag and roots.
 */
@Serializable
data class FsdGreeting(
  @Serializable(with = UIDSerializer::class)
  val route: UID,
  val hostName: String,
  val os: Os,
  val caseSensitivity: Boolean,
  val roots: List<Root>,
)
