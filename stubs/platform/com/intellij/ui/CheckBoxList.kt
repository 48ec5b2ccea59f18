// Stands in for the IDE platform: a list of check boxes, each for one item; a click on the box toggles it and tells the listener.
package com.intellij.ui

import com.intellij.ui.components.JBList
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.ListCellRenderer

fun interface CheckBoxListListener {
  fun checkBoxSelectionChanged(index: Int, value: Boolean)
}

open class CheckBoxList<T> : JBList<JCheckBox>() {
  private val listModel = DefaultListModel<JCheckBox>()
  private val items = ArrayList<T>()
  private var listener: CheckBoxListListener? = null

  init {
    model = listModel
    cellRenderer = ListCellRenderer { list: JList<out JCheckBox>, box: JCheckBox, _: Int, selected: Boolean, _: Boolean ->
      box.background = if (selected) list.selectionBackground else list.background
      box.foreground = if (selected) list.selectionForeground else list.foreground
      box.isEnabled = list.isEnabled
      box as Component
    }
    // Only a mouse click toggles a box in this stub; the platform's list also toggles the selected
    // boxes with the space key.
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = locationToIndex(e.point)
        if (index < 0 || !isEnabled || e.x > getCellBounds(index, index).x + listModel[index].preferredSize.height) return
        setItemSelected(index, !isItemSelected(index))
        listener?.checkBoxSelectionChanged(index, isItemSelected(index))
      }
    })
  }

  val isEmpty: Boolean get() = listModel.isEmpty

  fun addItem(item: T, text: String, selected: Boolean) {
    items.add(item)
    listModel.addElement(JCheckBox(text, selected))
  }

  fun getItemAt(index: Int): T? = items.getOrNull(index)

  fun isItemSelected(index: Int): Boolean = listModel[index].isSelected

  fun isItemSelected(item: T): Boolean = items.indexOf(item).let { it >= 0 && isItemSelected(it) }

  fun setItemSelected(item: T, selected: Boolean) {
    items.indexOf(item).takeIf { it >= 0 }?.let { setItemSelected(it, selected) }
  }

  private fun setItemSelected(index: Int, selected: Boolean) {
    listModel[index].isSelected = selected
    repaint()
  }

  fun setCheckBoxListListener(listener: CheckBoxListListener) {
    this.listener = listener
  }
}
