// Stands in for the IDE platform: UI helpers: sizes scaled for the screen (scale 1 here), borders, list colours and the
// enabling of a component tree.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
  @JvmStatic
  fun scale(size: Int): Int = size

  object Borders {
    @JvmStatic
    fun empty(offsets: Int): Border = empty(offsets, offsets, offsets, offsets)

    @JvmStatic
    fun empty(topAndBottom: Int, leftAndRight: Int): Border = empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)

    @JvmStatic
    fun emptyLeft(offset: Int): Border = empty(0, offset, 0, 0)
  }
}

object UIUtil {
  @JvmStatic
  fun setEnabled(component: Component, enabled: Boolean, recursively: Boolean) {
    component.isEnabled = enabled
    if (recursively && component is Container) component.components.forEach { setEnabled(it, enabled, true) }
  }

  /** Sets the background of the component and of its children that are not opaque-painted by themselves. */
  @JvmStatic
  fun changeBackGround(component: Component, background: Color) {
    component.background = background
    if (component is Container) component.components.filter { it !is JComponent || !it.isOpaque || it is Container }.forEach { changeBackGround(it, background) }
  }

  @JvmStatic
  fun getListBackground(): Color = UIManager.getColor("List.background") ?: Color.WHITE

  @JvmStatic
  fun getListBackground(isSelected: Boolean, hasFocus: Boolean): Color =
    if (isSelected) UIManager.getColor("List.selectionBackground") ?: Color(0x2675BF) else getListBackground()

  @JvmStatic
  fun getListForeground(isSelected: Boolean, hasFocus: Boolean): Color =
    (if (isSelected) UIManager.getColor("List.selectionForeground") else UIManager.getColor("List.foreground")) ?: Color.BLACK
}
