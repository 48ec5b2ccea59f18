/*
 * Turns the session manager's stop call into a plain no-argument callback.
 */
package fleet.reporting.opentelemetry

import fleet.reporting.opentelemetry.exporters.fahrplan.FahrplanSessionManager

private class FahrplanSessionStop(private val receiver: FahrplanSessionManager) : () -> Unit by receiver::stop
