/*
 * Carries a start and end offset pair through kotlinx serialization.
 */
package fleet.protocol.code.navigation

import kotlinx.serialization.Serializable

/**
 * Nothing checks that startOffset is at most endOffset.
 */
@Serializable
data class NavigationReference(val startOffset: Long, val endOffset: Long)
