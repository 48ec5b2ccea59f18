// Stands in for the IDE platform: the chooser builder over a Swing list; the popup factory supplies how it is shown.
package com.intellij.openapi.ui.popup

import com.intellij.util.Consumer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane

abstract class PopupChooserBuilder<T>(val chooserComponent: JList<T>) : IPopupChooserBuilder<T> {
  /** The component a chooser builder lists its items in. */
  interface PopupComponentAdapter<T> {
    fun getComponent(): JComponent

    fun createScrollPane(): JScrollPane

    fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>?)

    fun setItemChosenCallback(callback: Consumer<in T>?)
  }
}
