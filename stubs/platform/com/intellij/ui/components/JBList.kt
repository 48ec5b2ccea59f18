// Stands in for the IDE platform: the platform's list, label, text field and scroll pane: the Swing ones.
package com.intellij.ui.components

import java.awt.Component
import java.util.Vector
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextField

open class JBList<E> : JList<E> {
  constructor() : super()

  constructor(items: Collection<E>) : super(Vector(items))

  companion object {
    @JvmStatic
    fun <E> createDefaultListModel(items: List<E>): DefaultListModel<E> = DefaultListModel<E>().apply { addAll(items) }
  }
}

open class JBLabel(text: String = "") : JLabel(text)

open class JBTextField(text: String, columns: Int) : JTextField(text, columns)

open class JBScrollPane(view: Component) : JScrollPane(view)
