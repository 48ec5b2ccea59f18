// Stands in for the IDE platform: the view settings of the project tree.
package com.intellij.ide.projectView

interface ViewSettings {
  companion object {
    @JvmField
    val DEFAULT: ViewSettings = object : ViewSettings {}
  }
}
