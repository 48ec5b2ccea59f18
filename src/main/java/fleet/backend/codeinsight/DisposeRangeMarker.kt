/*
 * Callback that disposes one range marker whether or not a throwable is passed.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.RangeMarker

internal class DisposeRangeMarker(
  private val offsetRangeMarker: RangeMarker,
) : (Throwable?) -> Unit {
  override fun invoke(it: Throwable?) {
    offsetRangeMarker.dispose()
  }
}
