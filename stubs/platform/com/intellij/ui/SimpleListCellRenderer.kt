// Stands in for the IDE platform: a list cell renderer that shows a text per value.
package com.intellij.ui

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

abstract class SimpleListCellRenderer<T> : ListCellRenderer<T> {
  companion object {
    @JvmStatic
    fun <T> create(nullValue: String, getter: (T) -> String): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      private val label = DefaultListCellRenderer()

      override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component =
        label.getListCellRendererComponent(list, value?.let(getter) ?: nullValue, index, isSelected, cellHasFocus)
    }
  }
}
