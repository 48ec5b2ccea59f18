/*
 * Like ControlObtainedAction, but shaped as a function of CoroutineContext, whose argument is
 * ignored: it marks control obtained, then returns f's result.
 */
package fleet.backend

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

private class ControlObtainedContextAction(
  private val controlObtained: CompletableDeferred<Unit>,
  private val f: () -> Any?,
) : (CoroutineContext) -> Any? {
  override fun invoke(it: CoroutineContext): Any? {
    controlObtained.complete(Unit)
    return f()
  }
}
