// Stands in for the IDE platform: saving the persistent states of a project or of the application.
package com.intellij.configurationStore

import com.intellij.openapi.components.ComponentManager

object StoreUtil {
  /** Writes the persistent states (the stand-in keeps them in one application-wide store). */
  @JvmStatic
  fun saveSettings(componentManager: ComponentManager, forceSavingAllSettings: Boolean = false) {
    ComponentStore.save()
  }
}
