/*
 * Passes each call straight to the wrapped shutdown function, adding no behavior.
 */
package fleet.reporting.opentelemetry

private class ShutdownRunner(private val shutdown: () -> Unit) : () -> Unit by shutdown
