package fleet.backend

import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer

/**
 * Disposes [disposable] once the owning job completes, whatever the outcome.
 */
class DisposeOnCompletion(private val disposable: CheckedDisposable) : (Throwable?) -> Unit {
  override fun invoke(thrown: Throwable?) {
    Disposer.dispose(disposable)
  }
}
