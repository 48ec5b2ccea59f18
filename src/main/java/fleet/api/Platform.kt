/*
 * Pairs an Os with an Arch as one serializable value compared by content.
 */
package fleet.api

import kotlinx.serialization.Serializable

/**
 * The serialization plugin requires both Os and Arch to be serializable as well.
 */
@Serializable
data class Platform(val os: Os, val arch: Arch)
