/*
 * Completion handler that cancels the indicator whatever the cause, including normal completion.
 */
package fleet.backend

import com.intellij.openapi.progress.ProgressIndicator

private class CancelOnCompletion(
  private val indicator: ProgressIndicator,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    indicator.cancel()
  }
}
