/*
 * Holds a task's title and type for kotlinx.serialization.
 */
package fleet.protocol.run

import kotlinx.serialization.Serializable

/**
 * The type field is encoded through TaskTypeSerializer, not the default serializer.
 */
@Serializable
data class TaskDescriptor(
  val title: String,
  @Serializable(with = TaskTypeSerializer::class)
  val type: TaskType,
)
