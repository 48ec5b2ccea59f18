/*
 * Runs body with a HandleScopeImpl, built from this coroutine's context, the outer scope and the
 * shared handle set, as its receiver.
 */
package fleet.util.async

import io.lacuna.bifurcan.Set
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runHandleScope(
  body: suspend HandleScope.() -> Unit,
  outerScope: CoroutineScope,
  handles: AtomicReference<Set<Handle<*>>>,
) {
  val innerContext = coroutineContext
  val handleScopeImpl = HandleScopeImpl(
    innerContext,
    outerScope,
    handles,
  )
  body(handleScopeImpl)
}
