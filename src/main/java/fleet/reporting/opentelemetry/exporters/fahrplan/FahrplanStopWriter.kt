/*
 * Streams a recording session's events as JSON objects into an output stream, separated by the
 * given comma bytes.
 */
package fleet.reporting.opentelemetry.exporters.fahrplan

import fleet.reporting.shared.fahrplan.FahrplanEvent
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref

internal class FahrplanStopWriter(
  private val session: RecordingSession,
  private val first: Ref.BooleanRef,
  private val outputStream: OutputStream,
  private val comma: ByteArray,
  private val minTime: Long,
) {
  @OptIn(ExperimentalSerializationApi::class)
  fun write() = session.events.forEach { event ->
    if (first.element.not()) {
      outputStream.write(comma)
    }
    Json.encodeToStream(
      FahrplanEvent.serializer(),
      when {
        // spans without a recorded start time are moved to the session's earliest timestamp
        event.ts == -1L && event is FahrplanEvent.StartSpan -> event.copy(ts = minTime)
        else -> event
      },
      outputStream)
    first.element = false
  }
}
