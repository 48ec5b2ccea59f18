// Stands in for the IDE platform: the application's editor settings.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.application.ApplicationManager

class EditorSettingsExternalizable {
  var isDocCommentRenderingEnabled: Boolean = true
  var isBlinkCaret: Boolean = true
  var isSmoothScrolling: Boolean = true

  companion object {
    @JvmStatic
    fun getInstance(): EditorSettingsExternalizable = ApplicationManager.getApplication().getService(EditorSettingsExternalizable::class.java)
  }
}
