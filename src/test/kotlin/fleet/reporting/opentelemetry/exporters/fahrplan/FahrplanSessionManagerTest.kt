/*
 * Tests the startup recording. When fleet.fahrplan.startup.file is set, withOpenTelemetry records
 * the spans of its body into that file as a JSON list of FahrplanEvent values, which events()
 * reads back once the recording has ended. record sets the property for one body only and resets
 * the global OpenTelemetry afterwards. The after-each hook stops the session manager so that no
 * recording carries over into the next test.
 */
package fleet.reporting.opentelemetry.exporters.fahrplan

import fleet.reporting.opentelemetry.withOpenTelemetry
import fleet.reporting.shared.fahrplan.FahrplanEvent
import fleet.reporting.shared.fahrplan.FahrplanEvent.EndSpan
import fleet.reporting.shared.fahrplan.FahrplanEvent.StartSpan
import fleet.tracing.tracer
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.sdk.trace.SdkTracerProvider
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FahrplanSessionManagerTest {
  @TempDir
  lateinit var dir: Path

  /**
   * This is a getter, so it resolves against the TempDir injected for the current test.
   */
  private val file get() = dir.resolve("fahrplan.json")

  private fun events() = Json.decodeFromString(ListSerializer(FahrplanEvent.serializer()), file.readText())

  private fun record(body: suspend () -> Unit) = runBlocking {
    System.setProperty("fleet.fahrplan.startup.file", file.toString())
    try {
      withOpenTelemetry("test") { body() }
    }
    finally {
      System.clearProperty("fleet.fahrplan.startup.file")
      // The reset runs inside finally so that a body that throws, as in the failure test, still
      // leaves the global instance free for the next record call.
      GlobalOpenTelemetry.resetForTest()
    }
  }

  /**
   * This stop runs after every test, including the one that already stopped the session itself.
   */
  @AfterEach
  fun stop() = FahrplanSessionManager.stop()

  @Test
  fun `the startup recording holds the spans of the telemetry body, children under the root span`() {
    record { tracer.spanBuilder("child").startSpan().end() }
    val events = events()
    // The recording brackets the root span opened by withOpenTelemetry and the child started
    // inside it. The child ends first, so the last EndSpan belongs to the root.
    assertEquals(listOf("RecordingStart", "StartSpan", "StartSpan", "EndSpan", "EndSpan", "RecordingEnd"), events.map { it::class.simpleName })
    val (root, child) = events.filterIsInstance<StartSpan>()
    // The child's parentSpanId must equal the root's spanId, so the spanBuilder call inside the
    // body picked up the root as its parent.
    assertEquals(listOf("root", "child", root.spanId), listOf(root.name, child.name, child.parentSpanId))
    assertEquals(EndSpan.Status.Success, events.filterIsInstance<EndSpan>().last().status)
  }

  @Test
  fun `a failed body ends the root span as failed, a cancelled one as cancelled`() {
    // error() throws IllegalStateException, which propagates out of record. The file holds a
    // single EndSpan, the root's, and it carries the message.
    assertThrows<IllegalStateException> { record { error("boom") } }
    assertEquals(EndSpan.Status.Failed("boom"), events().filterIsInstance<EndSpan>().single().status)
    // Here the file holds only the root's EndSpan from this second run.
    assertThrows<CancellationException> { record { throw CancellationException("stop") } }
    assertEquals(EndSpan.Status.Cancelled, events().filterIsInstance<EndSpan>().single().status)
  }

  @Test
  fun `a span started before the recording starts at the recording's start`() {
    // The span is started with its own tracer provider before any recording exists, and it ends
    // only while the session is running.
    val span = SdkTracerProvider.builder().addSpanProcessor(FahrplanSpanProcessor()).build().get("test").spanBuilder("early").startSpan()
    FahrplanSessionManager.start(file)
    span.end()
    FahrplanSessionManager.stop()
    // The first two events are RecordingStart and the span's StartSpan. Equal timestamps mean the
    // early start was moved up to the recording's start.
    val (start, startSpan) = events()
    assertEquals(listOf(start.ts, "early"), listOf(startSpan.ts, (startSpan as StartSpan).name))
  }
}
