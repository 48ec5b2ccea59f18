// Stands in for the IDE platform: the platform's folders: system caches and scratches under idea.system.path, settings under
// idea.config.path (by default under the user's home).
package com.intellij.openapi.application

import java.nio.file.Paths

object PathManager {
  private fun home(): String = Paths.get(System.getProperty("user.home"), ".ide-platform").toString()

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("idea.system.path") ?: Paths.get(home(), "system").toString()

  @JvmStatic
  fun getConfigPath(): String = System.getProperty("idea.config.path") ?: Paths.get(home(), "config").toString()

  @JvmStatic
  fun getScratchPath(): String = Paths.get(getConfigPath(), "scratches").toString()
}
