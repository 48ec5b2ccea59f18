// Stands in for the IDE platform: the settings of one editor.
package com.intellij.openapi.editor

interface EditorSettings {
  var isVariableInplaceRenameEnabled: Boolean
}
