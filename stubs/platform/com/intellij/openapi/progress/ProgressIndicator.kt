// Stands in for the IDE platform: the progress of a computation: texts, fraction, and cancellation.
package com.intellij.openapi.progress

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  var isIndeterminate: Boolean
  val isRunning: Boolean
  val isCanceled: Boolean

  fun start()

  fun stop()

  fun cancel()

  fun checkCanceled() {
    if (isCanceled) throw ProcessCanceledException()
  }
}
