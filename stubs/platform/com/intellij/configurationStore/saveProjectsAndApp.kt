// Stands in for the IDE platform: saving the settings of the application and the projects.
package com.intellij.configurationStore

suspend fun saveProjectsAndApp(forceSavingAllSettings: Boolean) {
  ComponentStore.save()
}
