/*
 * Wraps a string identifier in a serializable data class, so equality and hashing follow that
 * string.
 */
package fleet.protocol.run

import kotlinx.serialization.Serializable

@Serializable
public data class RunAnythingProviderId(public val id: String)
