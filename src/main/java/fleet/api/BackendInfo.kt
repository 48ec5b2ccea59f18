/*
 * Serializable value identifying a backend by a single kind string.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class BackendInfo(
  val kind: String
)
