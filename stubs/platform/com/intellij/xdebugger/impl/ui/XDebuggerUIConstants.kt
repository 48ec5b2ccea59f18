// Stands in for the IDE platform: texts that the debugger's views show.
package com.intellij.xdebugger.impl.ui

object XDebuggerUIConstants {
  /** The placeholder that a value shows while its presentation is still being computed. */
  @JvmStatic
  fun getCollectingDataMessage(): String = "Collecting data..."
}
