// Stands in for the IDE platform: the settings of inlay hints.
package com.intellij.codeInsight.hints

import com.intellij.openapi.application.ApplicationManager

class InlayHintsSettings {
  var hintsEnabledGlobally: Boolean = true
    private set

  fun setEnabledGlobally(enabled: Boolean) {
    hintsEnabledGlobally = enabled
  }

  companion object {
    @JvmStatic
    fun instance(): InlayHintsSettings = ApplicationManager.getApplication().getService(InlayHintsSettings::class.java)
  }
}
