// Stands in for the IDE platform: the tracker that runs the registered shutdown tasks, the last registered first, from its own JVM shutdown hook.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentLinkedDeque

class ShutDownTracker private constructor() {
  private val myShutdownTasks = ConcurrentLinkedDeque<Runnable>()
  private val myThread = Thread({ runTasks() }, "Shutdown tracker")

  init {
    Runtime.getRuntime().addShutdownHook(myThread)
  }

  private fun runTasks() {
    while (true) {
      val task = myShutdownTasks.pollLast() ?: return
      try {
        task.run()
      }
      catch (e: Throwable) {
        e.printStackTrace()
      }
    }
  }

  fun registerShutdownTask(task: Runnable) = myShutdownTasks.addLast(task)

  companion object {
    private val instance = ShutDownTracker()

    @JvmStatic
    fun getInstance(): ShutDownTracker = instance
  }
}
