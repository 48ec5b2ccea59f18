/*
 * Drives the whole telemetry setup through system properties. setupTelemetry reads three output
 * paths, the global meter and a root span then produce data, and shutdownTelemetry must have
 * written all three files by the time it returns. The after-each hook clears the properties and
 * resets the global OpenTelemetry instance so that the next test can set it up again.
 */
package fleet.reporting.opentelemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FleetTelemetryTest {
  @TempDir
  lateinit var dir: Path

  private val properties = listOf("fleet.metrics.file", "fleet.ijperf.file", "fleet.otel.traces.file")

  @AfterEach
  fun reset() {
    // GlobalOpenTelemetry can be set only once, so without this reset a later setupTelemetry in
    // the same JVM would fail.
    properties.forEach(System::clearProperty)
    GlobalOpenTelemetry.resetForTest()
  }

  @Test
  fun `shutdown writes the metrics, the ijperf report and the traces file that the properties name`() = runBlocking {
    // The metrics property names a directory, and each instrument gets its own <name>.json inside
    // it, as the asserts on metrics/requests.json show.
    System.setProperty("fleet.metrics.file", dir.resolve("metrics").toString())
    System.setProperty("fleet.ijperf.file", dir.resolve("ijperf.json").toString())
    System.setProperty("fleet.otel.traces.file", dir.resolve("traces.jsonl").toString())
    setupTelemetry(serviceName = "test")
    val meter = GlobalOpenTelemetry.getMeter("test")
    meter.counterBuilder("requests").build().add(3)
    meter.histogramBuilder("latency.histogram").build().record(7.0)
    // The empty body still opens a span, and the ijperf and traces asserts below expect that span
    // to be named root.
    withRootSpan { }
    shutdownTelemetry()

    assertTrue(dir.resolve("metrics/requests.json").readText().contains("\"value\":3"))
    // the histogram view's buckets, not the SDK's default ones
    assertTrue(dir.resolve("metrics/latency.histogram.json").readText().contains("\"boundaries\":[1.0, 2.5, 5.0, 10.0, 25.0"))
    // The ijperf report is a JSON object whose records array must hold exactly one entry, the root
    // span.
    val records = Json.parseToJsonElement(dir.resolve("ijperf.json").readText()).jsonObject["records"]!!.jsonArray
    assertEquals("root", records.single().jsonObject["description"]!!.jsonPrimitive.content)
    // The record's tid is the id of the thread that ran the span, which here is the test thread
    // itself.
    assertEquals(Thread.currentThread().id.toString(), records.single().jsonObject["tid"]!!.jsonPrimitive.content)
    // The traces file holds one JSON object per line, and only the root span's line is expected.
    assertTrue(Files.readAllLines(dir.resolve("traces.jsonl")).single().contains("\"name\":\"root\""))
  }
}
