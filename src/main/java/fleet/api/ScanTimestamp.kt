/*
 * Wraps one Long timestamp as a serializable value.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * Serialized forms use the property name ts as the field key.
 */
@Serializable
data class ScanTimestamp(val ts: Long)
