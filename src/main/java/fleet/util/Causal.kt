/*
 * Pairs a value with a compressed vector clock in one serializable record.
 */
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
data class Causal<T>(val value: T, val clock: CompressedVectorClock)
