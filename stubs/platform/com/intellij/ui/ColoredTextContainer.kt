// Stands in for the IDE platform: text made of fragments, as a component and as plain text.
package com.intellij.ui

import javax.swing.Icon
import javax.swing.JComponent

interface ColoredTextContainer {
  fun append(fragment: String): Unit = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

  /** A container keeps the text of a fragment; each implements one of the two forms of append. */
  fun append(fragment: String, attributes: SimpleTextAttributes): Unit = append(fragment)
}

open class SimpleColoredComponent : JComponent(), ColoredTextContainer {
  private val fragments = mutableListOf<String>()
  var icon: Icon? = null

  override fun append(fragment: String) {
    fragments.add(fragment)
  }

  fun iterator(): Iterator<String> = fragments.toList().iterator()
}

open class SimpleColoredText : ColoredTextContainer {
  val texts: MutableList<String> = mutableListOf()

  override fun append(fragment: String) {
    texts.add(fragment)
  }
}
