// Stands in for the IDE platform: the first UI DSL: panel { row(label) { component() } } lays out labelled rows.
package com.intellij.ui.layout

import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class Row internal constructor(private val cells: MutableList<JComponent>) {
  operator fun <T : JComponent> T.invoke(): T = also { cells.add(it) }
}

class LayoutBuilder internal constructor(private val panel: JPanel) {
  private var rows = 0

  fun row(label: String? = null, init: Row.() -> Unit) {
    val cells = ArrayList<JComponent>()
    label?.let { cells.add(JLabel(it)) }
    Row(cells).init()
    cells.forEachIndexed { column, cell ->
      panel.add(cell, GridBagConstraints().apply {
        gridx = column
        gridy = rows
        anchor = GridBagConstraints.WEST
        insets = Insets(2, 0, 2, 8)
        weightx = if (column == cells.lastIndex) 1.0 else 0.0
      })
    }
    rows++
  }
}

/** The rows stand at the top of the panel. */
fun panel(init: LayoutBuilder.() -> Unit): JPanel =
  JPanel(BorderLayout()).apply { add(JPanel(GridBagLayout()).also { LayoutBuilder(it).init() }, BorderLayout.NORTH) }
