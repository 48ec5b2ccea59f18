/*
 * Wraps one string as a kotlinx-serializable value with value-based equality.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeKind(val kind: String)
