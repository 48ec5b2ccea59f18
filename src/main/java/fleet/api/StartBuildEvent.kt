/*
 * Kotlinx-serializable BuildProgressEvent subtype whose only data is the overridden Long id.
 */
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
data class StartBuildEvent(override val id: Long): BuildProgressEvent()
