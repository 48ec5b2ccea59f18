// Stands in for the IDE platform: the build and sync views that publish build events to their listeners.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

interface BuildProgressObservable {
  fun addListener(listener: (Any, BuildEvent) -> Unit, disposable: Disposable)
}

/** Hands each event of a build to the listeners; a listener goes when its disposable is disposed. */
open class BuildViewManager : BuildProgressObservable {
  private val listeners = CopyOnWriteArrayList<(Any, BuildEvent) -> Unit>()

  override fun addListener(listener: (Any, BuildEvent) -> Unit, disposable: Disposable) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }

  fun onEvent(buildId: Any, event: BuildEvent) {
    listeners.forEach { it(buildId, event) }
  }
}

/** The project's sync view (a light project service). */
class SyncViewManager : BuildViewManager()

open class BuildDescriptor(val id: Any, val title: String, val workingDir: String, val startTime: Long)

class DefaultBuildDescriptor(id: Any, title: String, workingDir: String, startTime: Long) :
  BuildDescriptor(id, title, workingDir, startTime) {
  var processHandler: ProcessHandler? = null
}
