package fleet.tracing

import fleet.tracing.runtime.CANCELLED_KEY
import fleet.tracing.runtime.THREAD_ID_KEY
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import io.opentelemetry.context.Scope
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.withContext

/**
 * Read from the global OpenTelemetry on each access, so it follows the SDK that setupTelemetry registers.
 */
val tracer: Tracer
  get() = GlobalOpenTelemetry.getTracer("fleet")

/**
 * A started [span] with the [context] it runs under, the [tracer] that made it and the [job] that started it.
 */
class OtelSpan(val tracer: Tracer, val context: Context, val job: Job?, val span: Span)

/**
 * Makes [context] the current OpenTelemetry context on every thread the coroutine runs on.
 */
class TracingCoroutineElement(val context: Context) : ThreadContextElement<Scope>, AbstractCoroutineContextElement(TracingCoroutineElement) {
  companion object : CoroutineContext.Key<TracingCoroutineElement>

  override fun updateThreadContext(context: CoroutineContext): Scope = this.context.makeCurrent()

  override fun restoreThreadContext(context: CoroutineContext, oldState: Scope) = oldState.close()
}

/**
 * Runs [body] with the span current and ends the span when the body is done: a failure marks it as an error,
 * a cancellation as cancelled.
 */
suspend fun <T> spannedScope(span: OtelSpan, body: suspend CoroutineScope.() -> T): T {
  span.span.setAttribute(THREAD_ID_KEY, Thread.currentThread().id)
  try {
    return withContext(TracingCoroutineElement(span.context.with(span.span)), body)
  } catch (e: CancellationException) {
    span.span.setAttribute(CANCELLED_KEY, true)
    throw e
  } catch (e: Throwable) {
    span.span.recordException(e)
    span.span.setStatus(StatusCode.ERROR, e.message ?: e.javaClass.name)
    throw e
  } finally {
    span.span.end()
  }
}
