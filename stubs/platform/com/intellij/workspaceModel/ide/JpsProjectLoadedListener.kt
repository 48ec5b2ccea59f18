// Stands in for the IDE platform: told when a project's model has been loaded from its files.
package com.intellij.workspaceModel.ide

import com.intellij.util.messages.Topic

interface JpsProjectLoadedListener {
  fun loaded()

  companion object {
    @JvmField
    val LOADED: Topic<JpsProjectLoadedListener> = Topic("JPS project loaded", JpsProjectLoadedListener::class.java)
  }
}
