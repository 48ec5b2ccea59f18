// Stands in for the IDE platform: the pause of a task that was marked suspendable: while it is suspended, its cancellation checks wait.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.ProgressIndicator
import java.util.Collections
import java.util.WeakHashMap

class ProgressSuspender private constructor(val suspendedText: String) {
  private val lock = Object()

  @Volatile
  var isSuspended: Boolean = false
    private set

  fun suspendProcess(reason: String?) = synchronized(lock) { isSuspended = true }

  fun resumeProcess() = synchronized(lock) {
    isSuspended = false
    lock.notifyAll()
  }

  /** Waits while the task is suspended. */
  fun freezeIfSuspended() = synchronized(lock) {
    while (isSuspended) lock.wait()
  }

  companion object {
    private val suspenders: MutableMap<ProgressIndicator, ProgressSuspender> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    fun markSuspendable(indicator: ProgressIndicator, suspendedText: String): ProgressSuspender =
      ProgressSuspender(suspendedText).also { suspenders[indicator] = it }

    @JvmStatic
    fun getSuspender(indicator: ProgressIndicator): ProgressSuspender? = suspenders[indicator]
  }
}
