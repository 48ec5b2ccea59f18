// Stands in for the IDE platform: the indexing mode of a project; here indexes never hold a project up, so it is always smart.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.Topic

class DumbService(val project: Project) {
  val isDumb: Boolean get() = false

  fun <T> runReadActionInSmartMode(computation: Computable<T>): T = ApplicationManager.getApplication().runReadAction(computation)

  fun runWhenSmart(runnable: Runnable) = runnable.run()

  fun waitForSmartMode() {}

  interface DumbModeListener {
    fun enteredDumbMode() {}

    fun exitDumbMode() {}
  }

  companion object {
    @JvmField
    val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)

    @JvmStatic
    fun isDumb(project: Project): Boolean = getInstance(project).isDumb
  }
}
