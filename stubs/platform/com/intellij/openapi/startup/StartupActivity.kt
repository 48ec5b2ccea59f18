// Stands in for the IDE platform: an activity run when a project has opened.
package com.intellij.openapi.startup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)

  companion object {
    @JvmField
    val POST_STARTUP_ACTIVITY: ExtensionPointName<StartupActivity> = ExtensionPointName.create("com.intellij.postStartupActivity")
  }
}
