// Stands in for the IDE platform: the manager of icons; a headless application draws none, so activating it only marks it active.
package com.intellij.ui

object IconManager {
  @Volatile
  var isActive: Boolean = false
    private set

  @JvmStatic
  fun activate(loader: Any?) {
    isActive = true
  }
}
