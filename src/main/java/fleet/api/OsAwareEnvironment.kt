/*
 * Bundles an Os value with a string-to-string environment map, serializable through
 * kotlinx.serialization.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class OsAwareEnvironment(
    val os: Os,
    val environment: Map<String, String>,
)
