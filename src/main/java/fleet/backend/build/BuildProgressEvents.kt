package fleet.backend.build

import fleet.api.BuildProgressEvent
import fleet.api.BuildResult
import fleet.api.FinishBuildEvent
import fleet.api.StartBuildEvent

/** The event that opens a build's stream; [id] is its index in the stream. */
fun notifyBuildStartedEvent(id: Long): BuildProgressEvent = StartBuildEvent(id)

fun notifyBuildFinishedEvent(id: Long, result: BuildResult): BuildProgressEvent = FinishBuildEvent(id, result)

fun notifyOutputEvent(id: Long, text: String, isStdOut: Boolean): BuildProgressEvent = BuildProgressEvent.Event(id, text, isStdOut)
