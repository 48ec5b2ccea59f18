// Stands in for the IDE platform: a progress indicator that knows whether it was started and which tasks it finished.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task

interface ProgressIndicatorEx : ProgressIndicator {
  fun wasStarted(): Boolean

  fun finish(task: Task)

  fun isFinished(task: Task): Boolean
}
