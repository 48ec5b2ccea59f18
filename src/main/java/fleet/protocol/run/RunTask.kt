package fleet.protocol.run

import fleet.util.serialization.DataSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A task the client can run: what it is titled, its [type], its settings in [meta], and the tasks to run first. */
@Serializable
data class RunTask(
  val title: String,
  @Serializable(with = TaskTypeSerializer::class)
  val type: TaskType,
  val meta: Map<String, String> = emptyMap(),
  val dependencies: List<RunTask> = emptyList(),
)

/** The settings of a task of one type, such as a download. */
interface Task

class TaskTypeSerializer : DataSerializer<TaskType, String>(String.serializer()) {
  override fun fromData(data: String): TaskType = TaskType(data)
  override fun toData(value: TaskType): String = value.id
}

/** A source line that a stack trace line points at. */
@Serializable
data class StacktraceResolveLocation(val fileAddress: fleet.api.FileAddress, val line: Int)
