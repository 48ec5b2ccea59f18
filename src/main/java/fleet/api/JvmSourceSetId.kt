/*
 * Holds a source-set id string, serialized through a dedicated custom serializer.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable(with = JvmSourceSetIdSerializer::class)
data class JvmSourceSetId(val id: String)
