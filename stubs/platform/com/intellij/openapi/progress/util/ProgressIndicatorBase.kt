// Stands in for the IDE platform: the plain progress indicator.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.Task
import com.intellij.openapi.wm.ex.ProgressIndicatorEx
import java.util.Collections

open class ProgressIndicatorBase : ProgressIndicatorEx {
  @Volatile override var text: String? = null
  @Volatile override var text2: String? = null
  @Volatile override var fraction: Double = 0.0
  @Volatile override var isIndeterminate: Boolean = true
  @Volatile override var isRunning: Boolean = false
  @Volatile override var isCanceled: Boolean = false
  @Volatile private var started = false
  private val finished = Collections.synchronizedSet(HashSet<Task>())

  /**
   * In this stub, starting an indicator that is already running, or stopping one that was never
   * started, passes silently. The platform logs an error in both cases.
   */
  override fun start() {
    started = true
    isRunning = true
    isCanceled = false
  }

  override fun stop() {
    isRunning = false
  }

  override fun cancel() {
    isCanceled = true
  }

  override fun wasStarted(): Boolean = started

  override fun finish(task: Task) {
    finished.add(task)
  }

  override fun isFinished(task: Task): Boolean = task in finished
}
