/*
 * Launches handles in outerScope while exposing its own context, and keeps each live handle in the
 * shared atomic set: added right after launch, removed once the handle's job completes.
 */
package fleet.util.async

import io.lacuna.bifurcan.Set
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

internal class HandleScopeImpl internal constructor(
  private val context: CoroutineContext,
  private val outerScope: CoroutineScope,
  private val handles: AtomicReference<Set<Handle<*>>>,
) : HandleScope {
  override val coroutineContext: CoroutineContext
    get() = context

  override fun <T : Any?> handle(launcher: suspend CoroutineScope.(onStart: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T> {
    val handle = outerScope.handle(launcher)
    handles.updateAndGet { it.addHandle(handle) }
    // Registered after the add, so even a job that has already finished runs this removal
    // immediately and never leaves a stale entry.
    handle.job.invokeOnCompletion {
      handles.updateAndGet { it.removeHandle(handle) }
    }
    return handle
  }

  private fun Set<Handle<*>>.addHandle(handle: Handle<*>) = add(handle)

  private fun Set<Handle<*>>.removeHandle(handle: Handle<*>) = remove(handle)
}
