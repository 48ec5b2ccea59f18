/*
 * Wraps a task type's string id, serialized via TaskTypeSerializer.
 */
package fleet.protocol.run

import kotlinx.serialization.Serializable

@Serializable(with = TaskTypeSerializer::class)
data class TaskType(val id: String) {
    /**
     * Yields the bare id rather than data-class "TaskType(id=...)" formatting.
     */
    override fun toString(): String = id
}
