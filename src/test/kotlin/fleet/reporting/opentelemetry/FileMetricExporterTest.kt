/*
 * Checks that the file metric exporter appends each export to a per-instrument JSON file. The
 * counter gets 1, a forced flush exports it, then it gets 2 more and closing the provider exports
 * again. The file must keep a single header and hold the values 1 and then 2, not 1 and then 3.
 */
package fleet.reporting.opentelemetry

import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileMetricExporterTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a later export appends its delta after a separator, under the one header`() {
    val provider = SdkMeterProvider.builder().registerMetricReader(PeriodicMetricReader.create(FileMetricExporter(dir.toString()))).build()
    val counter = provider.get("test").counterBuilder("requests").build()
    counter.add(1)
    // Forces the first export so that the value 1 is written before the second increment happens.
    provider.forceFlush().join(5, TimeUnit.SECONDS)
    counter.add(2)
    provider.close()
    val text = dir.resolve("requests.json").readText()
    // Only one "data": [ opening is allowed, so the second export must not repeat the header.
    assertEquals(1, Regex("\"data\": \\[").findAll(text).count())
    assertEquals(listOf("1", "2"), Regex("\"value\":(\\d+)").findAll(text).map { it.groupValues[1] }.toList())
    // Splitting on the separator gives two pieces, which means exactly one separator lies between
    // the two records.
    assertEquals(2, text.split("}},\n{").size)
  }
}
