// Stands in for the IDE platform: how a tree node shows: its text and icon.
package com.intellij.ide.projectView

import javax.swing.Icon

open class PresentationData(var presentableText: String? = null, private var icon: Icon? = null) {
  fun getIcon(open: Boolean): Icon? = icon

  fun setIcon(icon: Icon?) {
    this.icon = icon
  }
}
