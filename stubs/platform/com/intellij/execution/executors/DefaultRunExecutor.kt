// Stands in for the IDE platform: the executor that runs a configuration without a debugger.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor private constructor() : Executor {
  override val id: String = "Run"

  companion object {
    private val INSTANCE = DefaultRunExecutor()

    @JvmStatic
    fun getRunExecutorInstance(): Executor = INSTANCE
  }
}
