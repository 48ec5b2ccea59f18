/*
 * Wraps a function so each call first marks control obtained, then returns the function's result.
 */
package fleet.backend

import kotlinx.coroutines.CompletableDeferred

internal class ControlObtainedAction(
  private val controlObtained: CompletableDeferred<Unit>,
  private val f: () -> Any?,
) : () -> Any? {
  override fun invoke(): Any? {
    controlObtained.complete(Unit)
    return f()
  }
}
