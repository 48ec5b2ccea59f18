// Stands in for the IDE platform: a task run with a progress indicator; a background one runs on a pooled thread.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

/**
 * queue hands the task to the progress manager; each task takes the next shared counter value as
 * id.
 */
abstract class Task(project: Project?, var title: String, val isCancellable: Boolean) {
  @JvmField
  protected val myProject: Project? = project

  val id: Any = ids.incrementAndGet()

  abstract fun run(indicator: ProgressIndicator)

  open fun onSuccess() {}

  open fun onCancel() {}

  open fun onThrowable(error: Throwable) {
    com.intellij.openapi.diagnostic.Logger.getInstance(Task::class.java).error(error)
  }

  open fun onFinished() {}

  open val isModal: Boolean get() = false

  fun queue() = ProgressManager.getInstance().run(this)

  abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
    Task(project, title, canBeCancelled)

  abstract class Modal(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled) {
    override val isModal: Boolean get() = true
  }

  private companion object {
    val ids = AtomicLong()
  }
}
