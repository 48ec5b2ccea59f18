// Stands in for the IDE platform: the dump of every thread's stack.
package com.intellij.diagnostic

import java.lang.management.ManagementFactory

object ThreadDumper {
  @JvmStatic
  fun dumpThreadsToString(): String =
    ManagementFactory.getThreadMXBean().dumpAllThreads(true, true).joinToString("") { it.toString() }
}
