/*
 * Builds and registers the global OpenTelemetry SDK for a named service, choosing span and metric
 * outputs from TracingConfigProperties. setupTelemetry creates a resource carrying the service
 * name, version and namespace; setupTracing and setupMetrics then add providers to the SDK builder
 * only when some output is configured, and each pushes close callbacks onto a shared list.
 * shutdownTelemetry runs those callbacks concurrently, so it belongs after setupTelemetry.
 * withOpenTelemetry pairs the two around a body that runs inside a root span and the Fahrplan
 * session context.
 */
package fleet.reporting.opentelemetry

import fleet.preferences.fleetVersion
import fleet.reporting.opentelemetry.exporters.fahrplan.FahrplanSessionManager
import fleet.reporting.opentelemetry.exporters.fahrplan.FahrplanSpanProcessor
import fleet.reporting.opentelemetry.exporters.ijperf.IJPerfSpanReporter
import fleet.reporting.shared.config.TracingConfigProperties
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.exporter.jaeger.JaegerGrpcSpanExporter
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.OpenTelemetrySdkBuilder
import io.opentelemetry.sdk.metrics.Aggregation
import io.opentelemetry.sdk.metrics.InstrumentSelector
import io.opentelemetry.sdk.metrics.InstrumentType
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.View
import io.opentelemetry.sdk.metrics.export.MetricExporter
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.resources.Resource
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import io.opentelemetry.sdk.trace.export.SpanExporter
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * Assigned only when at least one metric exporter is configured, so it stays null otherwise.
 */
var meterProvider: SdkMeterProvider? = null


/**
 * Filled by the setup functions and run by shutdownTelemetry; the copy-on-write list iterates over
 * a snapshot, so routines added during shutdown do not disturb the loop.
 */
private val shutdownRoutines: CopyOnWriteArrayList<() -> Unit> = CopyOnWriteArrayList()


/**
 * This helper method ensures that telemetry is properly shut down after the given [body] is executed.
 */
suspend fun withOpenTelemetry(serviceName: String, body: suspend CoroutineScope.() -> Unit) {
  setupTelemetry(serviceName = serviceName)
  try {
    withRootSpan {
      withContext(FahrplanSessionManager) {
        body()
      }
    }
  }
  finally {
    // Runs in finally so that providers are closed even when the body throws or is cancelled.
    shutdownTelemetry()
  }
}

fun setupTelemetry(serviceName: String) {
  val resource = Resource.create(Attributes.of(
    ResourceAttributes.SERVICE_NAME, serviceName,
    ResourceAttributes.SERVICE_VERSION, fleetVersion(),
    ResourceAttributes.SERVICE_NAMESPACE, "FLT"))

  val sdkBuilder = OpenTelemetrySdk.builder()
  sdkBuilder.setupTracing(resource)
  sdkBuilder.setupMetrics(resource)

  sdkBuilder.buildAndRegisterGlobal()
}

suspend fun shutdownTelemetry() {
  // Each routine gets its own child coroutine, so one failing close does not cancel the others,
  // and this function returns only after all of them finish.
  supervisorScope {
    shutdownRoutines.forEach { routine ->
      launch {
        routine()
      }
    }
  }
}

private fun OpenTelemetrySdkBuilder.setupMetrics(resource: Resource) {
  val metricExporters = mutableListOf<MetricExporter>()
  TracingConfigProperties.otelEndpoint?.let {
    metricExporters += OtlpGrpcMetricExporter.builder()
      .setEndpoint(it)
      .build()
  }
  TracingConfigProperties.metricsFile?.let {
    metricExporters += FileMetricExporter(it)
  }
  // With no exporter, no meter provider is built and no close routine is registered.
  if (metricExporters.isNotEmpty()) {
    // Histogram instruments whose names contain "histogram" use fixed bucket bounds; for example,
    // a recorded value of 3.0 falls in the (2.5, 5.0] bucket.
    val metricsBuilder = SdkMeterProvider.builder()
      .registerView(
        InstrumentSelector.builder().setName("*histogram*").setType(InstrumentType.HISTOGRAM).build(),
        View.builder()
          .setAggregation(Aggregation.explicitBucketHistogram(listOf(1.0, 2.5, 5.0, 10.0, 25.0, 50.0, 100.0)))
          .build())
      .registerView(
        InstrumentSelector.builder().setName("*").setType(InstrumentType.COUNTER).build(),
        View.builder().build())
      .setResource(resource)

    // Each exporter gets its own reader, so with both OTLP and file output configured, metrics are
    // pushed twice every 10 seconds.
    metricExporters.forEach { metricExporter ->
      metricsBuilder.registerMetricReader(
        PeriodicMetricReader.builder(metricExporter)
          .setInterval(Duration.ofSeconds(10))
          .build())
    }
    meterProvider = metricsBuilder.build()
    setMeterProvider(meterProvider!!)

    shutdownRoutines.add(
      meterProvider!!::close
    )
  }
}

private fun OpenTelemetrySdkBuilder.setupTracing(resource: Resource) {
  val spanExporters = mutableListOf<SpanExporter>()

  TracingConfigProperties.otelEndpoint?.let {
    spanExporters += OtlpGrpcSpanExporter.builder()
      .setEndpoint(it)
      .build()
  }

  TracingConfigProperties.jaegerEndpoint?.let {
    spanExporters += JaegerGrpcSpanExporter.builder()
      .setEndpoint(it)
      .build()
  }

  TracingConfigProperties.otelTracesFile?.let {
    spanExporters += FileSpanExporter(Path.of(it))
  }

  TracingConfigProperties.ijPerfFile?.let {
    spanExporters += IJPerfSpanReporter(Path.of(it))
  }

  // The session starts whenever a startup file is set, independently of fahrplanEnabled and before
  // the early return below.
  TracingConfigProperties.fahrplanStartupFile?.let {
    FahrplanSessionManager.start(Path.of(it))
  }

  // Returning here leaves the SDK without a tracer provider or propagators.
  if (spanExporters.isEmpty() && !TracingConfigProperties.fahrplanEnabled) {
    return
  }

  // The batch processor is added before the Fahrplan processor, so it sees each span first.
  val builder = SdkTracerProvider.builder()
    .setResource(resource)
    .addSpanProcessor(BatchSpanProcessor.builder(SpanExporter.composite(spanExporters)).build())

  if (TracingConfigProperties.fahrplanEnabled) {
    builder.addSpanProcessor(FahrplanSpanProcessor())

    shutdownRoutines.add(
      FahrplanSessionManager::stop
    )
  }

  val tracerProvider = builder.build()
  shutdownRoutines.add(
    tracerProvider::close
  )


  // The W3C propagator injects and extracts traceparent headers, which lets span context cross
  // process boundaries.
  setTracerProvider(tracerProvider)
    .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
}
