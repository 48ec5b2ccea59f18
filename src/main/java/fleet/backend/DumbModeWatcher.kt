/*
 * Watches for the project staying dumb before an action starts. After each second without
 * controlObtained, it checks dumb mode. If the project is dumb, it completes stuckInDumbMode and
 * throws IndexNotReadyException; otherwise it keeps waiting. If controlObtained completes at, say,
 * 400 ms, the loop ends without any check.
 */
package fleet.backend

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal class DumbModeWatcher(
  private val project: Project,
  private val stuckInDumbMode: CompletableDeferred<Unit>,
  private val controlObtained: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    while (coroutineScope.isActive) {
      val obtained = withTimeoutOrNull(1000) {
        controlObtained.await()
      }
      // control was obtained within the timeout, nothing left to watch
      if (obtained != null) break

      if (DumbService.isDumb(project)) {
        stuckInDumbMode.complete(Unit)
        throw IndexNotReadyException.create()
      }
    }
  }
}
