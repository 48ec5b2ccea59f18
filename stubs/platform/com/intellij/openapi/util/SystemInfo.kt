// Stands in for the IDE platform: facts about the operating system the program runs on.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField
  val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")

  @JvmField
  val isUnix: Boolean = !isWindows
}
