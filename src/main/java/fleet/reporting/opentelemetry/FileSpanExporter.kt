/*
 * Writes each exported batch straight to a local file with no buffering: export opens, appends to
 * and closes the file within the call, so flush and shutdown have nothing left to do.
 */
package fleet.reporting.opentelemetry

import io.opentelemetry.exporter.internal.otlp.traces.TraceRequestMarshaler
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.trace.data.SpanData
import io.opentelemetry.sdk.trace.export.SpanExporter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Appends each exported batch to [path] as one line of OTLP JSON (an ExportTraceServiceRequest).
 */
class FileSpanExporter(private val path: Path) : SpanExporter {
  override fun export(spans: Collection<SpanData>): CompletableResultCode {
    // The whole line, JSON plus newline, is built in memory first so the file gets it in one write
    // call.
    val line = ByteArrayOutputStream()
    return try {
      TraceRequestMarshaler.create(spans).writeJsonTo(line)
      line.write('\n'.code)
      Files.write(path, line.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
      CompletableResultCode.ofSuccess()
    } catch (e: IOException) {
      // An I/O failure goes back to the SDK as a failed result code instead of an exception; the
      // batch is not written again.
      CompletableResultCode.ofFailure()
    }
  }

  override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()

  override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
}
