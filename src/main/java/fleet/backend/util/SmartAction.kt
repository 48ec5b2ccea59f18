package fleet.backend.util

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [action] on the dispatch thread once the project is smart, handing it the coroutine context it runs in; an action
 * there may start write actions and see the invocations it queued run.
 */
suspend fun <T> Project.smartAction(action: (CoroutineContext) -> T): T {
  DumbService.getInstance(this).waitForSmartMode()
  return withContext(Dispatchers.EDT) { action(coroutineContext) }
}
