/*
 * Turns finished OpenTelemetry spans into IJPerf records and writes them as one JSON report at
 * shutdown. export converts each span and queues it in an unbounded channel, so nothing is written
 * before shutdown. shutdown closes the sending side, drains the queue, adds OS, Java runtime and
 * Fleet version details, and overwrites outputPath.
 */
package fleet.reporting.opentelemetry.exporters.ijperf

import fleet.preferences.fleetVersion
import fleet.tracing.ijperf.IJPerfRecord
import fleet.tracing.ijperf.IJPerfReport
import fleet.tracing.runtime.THREAD_ID_KEY
import fleet.util.channels.channels
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.serialization.json.Json

internal class IJPerfSpanReporter(private val outputPath: Path) : SpanExporter {
  /**
   * JVM start time in epoch milliseconds; record start times and tot_ms are measured from it.
   */
  private val startTime = ManagementFactory.getRuntimeMXBean().startTime
  /**
   * With unlimited capacity, trySend in export never fails for lack of space; the pair's first
   * element sends and its second receives.
   */
  internal val channels = channels<IJPerfRecord>(Channel.UNLIMITED)

  override fun export(spans: Collection<SpanData>): CompletableResultCode {
    for (sp in spans) {
      // Nanoseconds become milliseconds by integer division: a span starting at epoch 10_500 ms,
      // with the JVM started at 10_000, gets start_ms 500, and a 2_500_000 ns span gets
      // duration_ms 2.
      channels.first.trySend(
        IJPerfRecord(
          description = sp.name,
          start_ms = (sp.startEpochNanos / 1000000) - startTime,
          duration_ms = (sp.endEpochNanos - sp.startEpochNanos) / 1000000,
          tid = sp.attributes[THREAD_ID_KEY]?.let(Any?::toString) ?: "<no thread info>"
        )
      )
    }

    return CompletableResultCode.ofSuccess()
  }

  override fun flush(): CompletableResultCode =
    CompletableResultCode.ofSuccess()

  override fun shutdown(): CompletableResultCode {
    val osName = System.getProperty("os.name")
    val osVersion = System.getProperty("os.version").lowercase()
    val runtimeVersion = System.getProperty("java.version")
    val runtimeVendor = System.getProperty("java.vm.vendor", "Unknown")
    // java.runtime.version is used only when it starts with a digit, otherwise java.version
    val displayVersion = System.getProperty("java.runtime.version").let { v -> if (v[0].isDigit()) v else runtimeVersion }

    // Closing must come first: toList below returns only once the channel is closed and empty, so
    // runBlocking would otherwise hang.
    channels.first.close()

    val timestamp = ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)

    val product = "$osName $osVersion"

    val runtimeContext = "$runtimeVendor $runtimeVersion $displayVersion"

    val fVersion = fleetVersion()

    val report = IJPerfReport(
      version = "36",
      date = timestamp,
      context = "Fleet",
      product = product,
      vm_info = runtimeContext,
      agent = fVersion,
      platform = ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME),
      stats = IJPerfReport.Stats(
        nRecords = 0,
        sMax = IJPerfReport.Stat(0, 0, 0),
        sTot = IJPerfReport.Stat(0, 0, 0)
      ),
      spans = emptyList(),
      tot_ms = System.currentTimeMillis() - startTime,
      records = runBlocking { channels.second.toList() }
    )
    // CREATE with TRUNCATE_EXISTING replaces any earlier report at this path rather than appending
    // to it.
    Files.writeString(outputPath, Json.encodeToString(IJPerfReport.serializer(), report), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    return CompletableResultCode.ofSuccess()
  }
}
