/*
 * Launches one child coroutine per handle, each running handleChild.
 */
package fleet.util.async

import io.lacuna.bifurcan.Set
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.handleScopeBody(handles: AtomicReference<Set<Handle<*>>>) {
  // Reads the set once, so handles added later are not launched.
  for (h in handles.get()) {
    launch {
      handleChild(h)
    }
  }
}
