// Stands in for the IDE platform: a color scheme that gives no attributes to any key.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.EditorColorsScheme

class EmptyColorScheme private constructor() : EditorColorsScheme {
  companion object {
    @JvmField
    val INSTANCE = EmptyColorScheme()
  }
}
