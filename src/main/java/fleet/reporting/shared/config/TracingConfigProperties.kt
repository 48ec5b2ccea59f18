package fleet.reporting.shared.config

import fleet.preferences.fleetProperty

/**
 * Where telemetry goes, read from system properties on each access; an unset property turns its exporter off.
 */
object TracingConfigProperties {
  val otelEndpoint: String? get() = fleetProperty("fleet.otel.endpoint")
  val jaegerEndpoint: String? get() = fleetProperty("fleet.jaeger.endpoint")
  val otelTracesFile: String? get() = fleetProperty("fleet.otel.traces.file")
  val ijPerfFile: String? get() = fleetProperty("fleet.ijperf.file")
  val metricsFile: String? get() = fleetProperty("fleet.metrics.file")
  val fahrplanStartupFile: String? get() = fleetProperty("fleet.fahrplan.startup.file")

  /** On when set to true, or, when unset, while a startup recording is asked for. */
  val fahrplanEnabled: Boolean
    get() = fleetProperty("fleet.fahrplan.enabled")?.toBoolean() ?: (fahrplanStartupFile != null)
}
