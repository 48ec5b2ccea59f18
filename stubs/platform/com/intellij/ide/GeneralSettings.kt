// Stands in for the IDE platform: the application's general settings.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager

class GeneralSettings {
  var confirmOpenNewProject: Int = OPEN_PROJECT_ASK

  companion object {
    const val OPEN_PROJECT_ASK = -1
    const val OPEN_PROJECT_NEW_WINDOW = 0
    const val OPEN_PROJECT_SAME_WINDOW = 1

    @JvmStatic
    fun getInstance(): GeneralSettings = ApplicationManager.getApplication().getService(GeneralSettings::class.java)
  }
}
