// Stands in for the IDE platform: the start-up measurer: the current loading state and timed activities.
package com.intellij.diagnostic

import java.util.concurrent.atomic.AtomicReference

object StartUpMeasurer {
  private val state = AtomicReference<LoadingState?>(null)

  class Activity(private val name: String) {
    private val start = System.nanoTime()

    var end: Long = 0
      private set

    // The child here is independent of this activity, unlike the platform's, where it records this
    // one as its parent.
    fun startChild(name: String): Activity = Activity(name)

    fun end() {
      end = System.nanoTime()
    }

    override fun toString() = "$name: ${(end - start) / 1_000_000} ms"
  }

  @JvmStatic
  fun startActivity(name: String): Activity = Activity(name)

  @JvmStatic
  fun getCurrentState(): LoadingState? = state.get()

  @JvmStatic
  fun setCurrentState(newState: LoadingState) = state.set(newState)

  @JvmStatic
  fun compareAndSetCurrentState(expected: LoadingState, newState: LoadingState): Boolean = state.compareAndSet(expected, newState)
}
