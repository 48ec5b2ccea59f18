/*
 * Turns SdkTracerProvider.close, which shuts the provider down, into a no-argument callback.
 */
package fleet.reporting.opentelemetry

import io.opentelemetry.sdk.trace.SdkTracerProvider

private class TracerProviderClose(private val receiver: SdkTracerProvider) : () -> Unit by receiver::close
