package fleet.reporting.opentelemetry.exporters.fahrplan

import fleet.reporting.shared.fahrplan.FahrplanEvent
import fleet.tracing.runtime.CANCELLED_KEY
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.sdk.common.Clock
import io.opentelemetry.sdk.trace.data.SpanData
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Records the spans that [FahrplanSpanProcessor] hands in while a session runs, and writes them to the
 * session's file as a JSON array when it stops.
 */
object FahrplanSessionManager : CoroutineContext.Element, CoroutineContext.Key<FahrplanSessionManager> {
  override val key: CoroutineContext.Key<*> get() = this

  private val current = AtomicReference<RecordingSession?>()

  /** Starts a recording into [path]; a recording still running is stopped and written first. */
  fun start(path: Path) {
    current.getAndSet(RecordingSession(path))?.let(::write)
  }

  fun stop() {
    current.getAndSet(null)?.let(::write)
  }

  fun spansArrived(spans: List<SpanData>) {
    val session = current.get() ?: return
    spans.forEach(session::add)
  }

  private fun write(session: RecordingSession) {
    session.events += FahrplanEvent.RecordingEnd(Clock.getDefault().now())
    val minTime = session.events.filter { it.ts != -1L }.minOf { it.ts }
    Files.newOutputStream(session.path).use { out ->
      out.write('['.code)
      FahrplanStopWriter(session, Ref.BooleanRef().apply { element = true }, out, ",\n".toByteArray(), minTime).write()
      out.write(']'.code)
    }
  }
}

internal class RecordingSession(val path: Path) {
  val events: MutableList<FahrplanEvent> = CopyOnWriteArrayList(listOf(FahrplanEvent.RecordingStart(Clock.getDefault().now())))
  private val started = ConcurrentHashMap.newKeySet<String>()

  /** A span that ends without a start seen in this session gets a start at ts -1 first. */
  fun add(span: SpanData) {
    if (started.add(span.spanId)) {
      val parent = span.parentSpanContext.takeIf { it.isValid }?.spanId
      events += FahrplanEvent.StartSpan(if (span.hasEnded()) -1L else span.startEpochNanos, span.spanId, parent, span.name)
    }
    if (span.hasEnded()) {
      val status = when {
        span.attributes[CANCELLED_KEY] == true -> FahrplanEvent.EndSpan.Status.Cancelled
        span.status.statusCode == StatusCode.ERROR -> FahrplanEvent.EndSpan.Status.Failed(span.status.description)
        else -> FahrplanEvent.EndSpan.Status.Success
      }
      events += FahrplanEvent.EndSpan(span.endEpochNanos, span.spanId, status)
    }
  }
}
