/*
 * Turns SdkMeterProvider.shutdown into a no-argument callback, discarding its returned result
 * code.
 */
package fleet.reporting.opentelemetry

import io.opentelemetry.sdk.metrics.SdkMeterProvider

private class MeterProviderShutdown(private val receiver: SdkMeterProvider) : () -> Unit by receiver::shutdown
