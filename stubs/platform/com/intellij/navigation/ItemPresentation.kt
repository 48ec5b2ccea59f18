// Stands in for the IDE platform: how an item is listed: its text, where it is, its icon.
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
  val presentableText: String?
  val locationString: String? get() = null
  fun getIcon(unused: Boolean): Icon?
}
