// Stands in for the IDE platform: the style of a fragment of colored text.
package com.intellij.ui

class SimpleTextAttributes(val style: Int) {
  companion object {
    const val STYLE_PLAIN = 0
    const val STYLE_BOLD = 1
    const val STYLE_WAVED = 8

    @JvmField
    val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN)

    @JvmField
    val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_WAVED)
  }
}
