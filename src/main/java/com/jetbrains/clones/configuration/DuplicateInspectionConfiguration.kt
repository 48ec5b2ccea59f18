package com.jetbrains.clones.configuration

import org.jdom.Element
import org.jetbrains.annotations.NonNls

/**
 * A language's inspection settings, stored as the attributes minSize and isEnabled of its language element; a value at its
 * default is not written.
 */
open class DuplicateInspectionConfiguration(private val defaultMinSize: Int) {
  companion object {
    @NonNls
    private const val optionMinSize = "minSize"

    @NonNls
    private const val optionEnabled = "isEnabled"
  }

  var isEnabled: Boolean = true

  var minSize: Int = defaultMinSize

  open fun write(node: Element) {
    if (minSize != defaultMinSize) node.setAttribute(optionMinSize, minSize.toString())
    if (!isEnabled) node.setAttribute(optionEnabled, isEnabled.toString())
  }

  open fun read(node: Element) {
    node.getAttributeValue(optionMinSize)?.toIntOrNull()?.let { minSize = it }
    node.getAttributeValue(optionEnabled)?.let { isEnabled = it.toBoolean() }
  }
}
