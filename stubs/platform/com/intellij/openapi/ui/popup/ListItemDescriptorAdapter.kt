// Stands in for the IDE platform: how a popup list renders its items: text, icons, tooltip, separators.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

interface ListItemDescriptor<T> {
  fun getTextFor(value: T): String?

  fun getTooltipFor(value: T): String?

  fun getIconFor(value: T): Icon?

  fun getSelectedIconFor(value: T): Icon?

  fun hasSeparatorAboveOf(value: T): Boolean

  fun getCaptionAboveOf(value: T): String?
}

abstract class ListItemDescriptorAdapter<T> : ListItemDescriptor<T> {
  override fun getTooltipFor(value: T): String? = null

  override fun getSelectedIconFor(value: T): Icon? = getIconFor(value)

  override fun hasSeparatorAboveOf(value: T): Boolean = false

  override fun getCaptionAboveOf(value: T): String? = null
}
