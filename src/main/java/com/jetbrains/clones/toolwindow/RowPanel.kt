/*
 * Lays out one list row: a padded strip with the left and right send arrows on the west, and a
 * text label filling the rest. DuplicatesList reuses one instance as its cell renderer and tests
 * clicks against the bounds of leftButton and rightButton.
 */
package com.jetbrains.clones.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.clones.configuration.DuplicatesBundle
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

internal class RowPanel() : JPanel(BorderLayout()) {

  val leftButton = JLabel(AllIcons.Duplicates.SendToTheLeft)
  val rightButton = JLabel(AllIcons.Duplicates.SendToTheRight)
  val label = JBLabel()

  init {
    val buttons = JPanel(BorderLayout())
    // The strip gets 16 pixels of padding on the left and 8 on the right.
    buttons.border = JBUI.Borders.empty(0, 16, 0, 8)
    buttons.add(leftButton, BorderLayout.WEST)
    buttons.add(rightButton, BorderLayout.EAST)
    buttons.background = UIUtil.getListBackground()
    add(buttons, BorderLayout.WEST)

    label.border = JBUI.Borders.empty(0, 8)
    add(label, BorderLayout.CENTER)

    toolTipText = DuplicatesBundle.getMessage("duplicate.toolwindow.list.tooltip")
  }
}
