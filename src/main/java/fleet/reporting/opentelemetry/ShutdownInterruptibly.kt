package fleet.reporting.opentelemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * The scope receiver goes unused.
 */
private class ShutdownInterruptibly(private val shutdown: () -> Unit) : suspend CoroutineScope.() -> Unit {
    // Runs the blocking shutdown action so that coroutine cancellation interrupts it.
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs on the caller's dispatcher; interruption surfaces as CancellationException.
        runInterruptible { shutdown() }
    }
}
