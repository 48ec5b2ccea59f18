// Stands in for the IDE platform: renders a popup list's item as a label with the descriptor's text, icon and tooltip.
package com.intellij.ui.popup.list

import com.intellij.openapi.ui.popup.ListItemDescriptor
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

open class GroupedItemsListRenderer<E>(private val descriptor: ListItemDescriptor<E>) : ListCellRenderer<E> {
  override fun getListCellRendererComponent(list: JList<out E>?, value: E, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
    JLabel(descriptor.getTextFor(value), if (isSelected) descriptor.getSelectedIconFor(value) else descriptor.getIconFor(value), JLabel.LEADING).apply {
      toolTipText = descriptor.getTooltipFor(value)
    }
}
