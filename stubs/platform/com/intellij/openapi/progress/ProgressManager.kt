// Stands in for the IDE platform: the progress manager: the indicator of the current thread, cancellation checks, and tasks (a
// background task on a pooled thread, a modal one on the calling thread), announced on the application bus.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.impl.ProgressSuspender
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.util.Computable
import com.intellij.openapi.wm.ex.ProgressIndicatorEx

open class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  val progressIndicator: ProgressIndicator? get() = current.get()

  fun <T> runProcess(process: Computable<T>, indicator: ProgressIndicator?): T {
    val previous = current.get()
    current.set(indicator)
    try {
      indicator?.checkCanceled()
      return process.compute()
    }
    finally {
      current.set(previous)
    }
  }

  fun runProcess(process: Runnable, indicator: ProgressIndicator?) = runProcess(Computable { process.run() }, indicator)

  fun executeProcessUnderProgress(process: Runnable, indicator: ProgressIndicator?) = runProcess(process, indicator)

  fun run(task: Task) {
    // Every task gets a plain indicator and no progress is shown. The platform shows a background
    // task's progress in the status bar and a modal task's progress in a modal dialog.
    val indicator = ProgressIndicatorBase()
    if (task is Task.Backgroundable) ApplicationManager.getApplication().executeOnPooledThread { runTask(task, indicator) }
    else runTask(task, indicator)
  }

  private fun runTask(task: Task, indicator: ProgressIndicatorEx) {
    val application = ApplicationManager.getApplication()
    val publisher = application.messageBus.syncPublisher(ProgressManagerListener.TOPIC)
    publisher.beforeTaskStart(task, indicator)
    var error: Throwable? = null
    try {
      indicator.start()
      runProcess(Runnable { task.run(indicator) }, indicator)
    }
    catch (e: Throwable) {
      error = e
    }
    finally {
      indicator.stop()
      indicator.finish(task)
      publisher.afterTaskFinished(task)
    }
    application.invokeLater {
      when {
        error is ProcessCanceledException || (error == null && indicator.isCanceled) -> task.onCancel()
        error != null -> task.onThrowable(error)
        else -> task.onSuccess()
      }
      task.onFinished()
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProgressManager = ApplicationManager.getApplication().getService(ProgressManager::class.java)

    @JvmStatic
    fun getGlobalProgressIndicator(): ProgressIndicator? = getInstance().progressIndicator

    @JvmStatic
    fun checkCanceled() {
      val indicator = getGlobalProgressIndicator() ?: return
      ProgressSuspender.getSuspender(indicator)?.freezeIfSuspended()
      indicator.checkCanceled()
    }
  }
}
