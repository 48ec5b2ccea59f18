// Stands in for the IDE platform: the listener of the tasks that the progress manager runs.
package com.intellij.openapi.progress

import com.intellij.util.messages.Topic

interface ProgressManagerListener {
  fun beforeTaskStart(task: Task, indicator: ProgressIndicator) {}

  fun afterTaskFinished(task: Task) {}

  companion object {
    @JvmField
    val TOPIC: Topic<ProgressManagerListener> = Topic("ProgressManagerListener", ProgressManagerListener::class.java)
  }
}
