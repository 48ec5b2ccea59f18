/*
 * Pairs an andel Operation with a Long timestamp as one serializable value.
 */
package fleet.api.workspace.document

import andel.operation.Operation
import kotlinx.serialization.Serializable

/**
 * Serialization also requires Operation itself to be serializable.
 */
@Serializable
data class VersionedOperation(val timestamp: Long, val operation: Operation)
