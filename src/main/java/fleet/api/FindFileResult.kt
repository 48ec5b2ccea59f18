/*
 * Serializable response holding a list of protocol paths plus a separate total count.
 */
package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the Kotlin class name, identifies this type when encoded.
 */
@Serializable
@SerialName("fsd.response/find-file")
data class FindFileResult(
    val paths: List<ProtocolPath>,
    val totalCount: Int,
)
