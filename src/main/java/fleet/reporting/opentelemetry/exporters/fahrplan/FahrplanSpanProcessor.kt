/*
 * Sends each span to FahrplanSessionManager twice, as a snapshot when it starts and again when it
 * ends, each wrapped in a one-element list.
 */
package fleet.reporting.opentelemetry.exporters.fahrplan

import io.opentelemetry.context.Context
import io.opentelemetry.sdk.trace.ReadWriteSpan
import io.opentelemetry.sdk.trace.ReadableSpan
import io.opentelemetry.sdk.trace.SpanProcessor

class FahrplanSpanProcessor : SpanProcessor {
  override fun onStart(parentContext: Context, span: ReadWriteSpan) {
    FahrplanSessionManager.spansArrived(listOf(span.toSpanData()))
  }

  /**
   * Returning true makes the SDK call onStart, so spans that have not finished also arrive.
   */
  override fun isStartRequired(): Boolean = true

  override fun onEnd(span: ReadableSpan) {
    FahrplanSessionManager.spansArrived(listOf(span.toSpanData()))
  }

  override fun isEndRequired(): Boolean = true
}
