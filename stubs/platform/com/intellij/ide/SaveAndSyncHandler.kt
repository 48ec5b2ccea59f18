// Stands in for the IDE platform: the handler of automatic saves; a headless application saves only when asked, so holding
// automatic saves off only counts the holders.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.atomic.AtomicInteger

class SaveAndSyncHandler {
  private val autoSaveBlockers = AtomicInteger()

  val isAutoSaveDisabled: Boolean get() = autoSaveBlockers.get() > 0

  fun disableAutoSave(): AutoCloseable {
    autoSaveBlockers.incrementAndGet()
    return AutoCloseable { autoSaveBlockers.decrementAndGet() }
  }

  companion object {
    @JvmStatic
    fun getInstance(): SaveAndSyncHandler = ApplicationManager.getApplication().getService(SaveAndSyncHandler::class.java)
  }
}
