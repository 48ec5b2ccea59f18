package fleet.backend

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import java.awt.ActiveEvent
import java.awt.EventQueue
import java.awt.Toolkit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [action] under the application's read lock and returns its result. */
inline fun <T> readAction(crossinline action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(Computable { action() })

/** Runs [action] under the application's write lock and returns its result. */
inline fun <T> writeAction(crossinline action: () -> T): T =
  ApplicationManager.getApplication().runWriteAction(Computable { action() })

/** Runs [action] on the dispatch thread, waits for it and returns its result or rethrows its failure. */
fun <T> invokeAndWait(action: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

/**
 * Runs [block]; on the dispatch thread the invocations queued there ahead of any other event run before
 * this returns, so the caller sees their effects.
 */
fun <T> runWithDeferredInvocations(project: Project, block: () -> T): T {
  val result = block()
  if (!EventQueue.isDispatchThread() || project.isDisposed) return result
  val queue = Toolkit.getDefaultToolkit().systemEventQueue
  while (queue.peekEvent() is ActiveEvent) {
    val event = queue.nextEvent
    if (event is ActiveEvent) event.dispatch()
  }
  return result
}

/** Runs [action] as a background task titled [title], so it is listed among the backend's progresses. */
suspend fun <T> runProgress(title: String, action: (ProgressIndicator) -> T): T {
  val result = CompletableDeferred<T>()
  withContext(Dispatchers.IO) {
    ProgressManager.getInstance().run(object : Task.Backgroundable(null, title, true) {
      override fun run(indicator: ProgressIndicator) {
        result.completeWith(runCatching { action(indicator) })
      }

      override fun onThrowable(error: Throwable) {
        result.completeExceptionally(error)
      }
    })
  }
  return result.await()
}

/**
 * Runs [action] in a read action once the project is smart; when it stays dumb for a whole second
 * before the action starts, fails with IndexNotReadyException instead of waiting.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> smartReadActionNoWaiting(project: Project, action: () -> T): T = coroutineScope {
  val controlObtained = CompletableDeferred<Unit>()
  val stuckInDumbMode = CompletableDeferred<Unit>()
  val watcher = launch { DumbModeWatcher(project, stuckInDumbMode, controlObtained)(this) }
  try {
    com.intellij.openapi.application.smartReadAction(project, ControlObtainedAction(controlObtained, action)) as T
  }
  finally {
    watcher.cancel()
  }
}

/** A disposable that lives as long as [project]. */
fun newProjectDisposable(project: Project): Disposable =
  Disposer.newDisposable(project, "project disposable of ${project.name}")

/** The first key that maps to [value], or null. */
fun <K, V> getKeyByValue(map: Map<K, V>, value: V): K? = map.entries.firstOrNull { it.value == value }?.key
