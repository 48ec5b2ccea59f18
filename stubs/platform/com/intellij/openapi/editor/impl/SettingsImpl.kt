// Stands in for the IDE platform: the settings of one editor, kept in memory.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.EditorSettings

open class SettingsImpl : EditorSettings {
  override var isVariableInplaceRenameEnabled: Boolean = false
}
