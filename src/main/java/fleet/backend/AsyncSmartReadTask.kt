package fleet.backend

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.runBlocking
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.completeWith

/**
 * The false flag makes this background task non-cancellable from the UI.
 */
class AsyncSmartReadTask(
  private val project: Project,
  title: String,
  private val controlObtained: CompletableDeferred<Unit>,
  private val resultDeferred: CompletableDeferred<Any?>,
  private val action: (ProgressIndicator) -> Any?,
  private val stuckInDumbMode: CompletableDeferred<Unit>,
) : Task.Backgroundable(project, title, false) {
  override fun run(indicator: ProgressIndicator) {
    // The read runs only in smart mode, and is dropped once the watcher marks the project as stuck
    // in dumb mode.
    ReadAction
      .nonBlocking { runAction(controlObtained, resultDeferred, action, indicator) }
      .inSmartMode(project)
      .wrapProgress(indicator)
      .expireWhen { isStuck(stuckInDumbMode) }
      .submit(AppExecutorUtil.getAppExecutorService())

    // wait for pooled thread to complete
    globalFleetConnection.runBlocking {
      // runCatching keeps a failed result from escaping run(); the failure stays stored in
      // resultDeferred for awaiters.
      runCatching {
        resultDeferred.await()
      }
    }
  }

  private fun runAction(controlObtained: CompletableDeferred<Unit>, resultDeferred: CompletableDeferred<Any?>, action: (ProgressIndicator) -> Any?, indicator: ProgressIndicator) {
    // Signalled before the action starts so the dumb-mode watcher stops polling.
    controlObtained.complete(Unit)
    val result = try {
      Result.success(action(indicator))
    }
    catch (pce: ProcessCanceledException) {
      // Rethrown, not stored, so the non-blocking read action can cancel or restart itself.
      throw pce
    }
    catch (exc: Throwable) {
      Result.failure(exc)
    }
    // A failure completes the deferred exceptionally, so await() rethrows it.
    resultDeferred.completeWith(result)
  }

  private fun isStuck(stuckInDumbMode: CompletableDeferred<Unit>): Boolean {
    return stuckInDumbMode.isCompleted
  }
}
