// Stands in for the IDE platform: the builder of a popup that lets the user choose among items.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.ListComponentUpdater
import com.intellij.openapi.util.Computable
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

/**
 * Declares a chaining builder for a popup in which the user picks items of type T. Each setter
 * returns the builder, so settings are made in one chain. createPopup ends the chain with a
 * JBPopup, and getBackgroundUpdater gives a ListComponentUpdater for the chooser's list.
 */
interface IPopupChooserBuilder<T> {
  fun setRenderer(renderer: ListCellRenderer<in T>): IPopupChooserBuilder<T>
  fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T>
  fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>): IPopupChooserBuilder<T>
  fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): IPopupChooserBuilder<T>
  fun setTitle(title: String): IPopupChooserBuilder<T>
  fun setCouldPin(callback: Processor<in JBPopup>?): IPopupChooserBuilder<T>
  fun setRequestFocus(requestFocus: Boolean): IPopupChooserBuilder<T>
  fun setResizable(forceResizable: Boolean): IPopupChooserBuilder<T>
  fun setMovable(forceMovable: Boolean): IPopupChooserBuilder<T>
  fun setDimensionServiceKey(key: String?): IPopupChooserBuilder<T>
  fun setUseDimensionServiceForXYLocation(use: Boolean): IPopupChooserBuilder<T>
  fun setCancelCallback(callback: Computable<Boolean>): IPopupChooserBuilder<T>
  fun setAlpha(alpha: Float): IPopupChooserBuilder<T>
  fun setAutoselectOnMouseMove(doAutoSelect: Boolean): IPopupChooserBuilder<T>
  fun setNamerForFiltering(namer: Function<in T, String>?): IPopupChooserBuilder<T>
  fun setFilterAlwaysVisible(state: Boolean): IPopupChooserBuilder<T>
  fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T>
  fun setModalContext(modalContext: Boolean): IPopupChooserBuilder<T>
  fun setMinSize(dimension: Dimension?): IPopupChooserBuilder<T>
  fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): IPopupChooserBuilder<T>
  fun setAutoSelectIfEmpty(autoSelect: Boolean): IPopupChooserBuilder<T>
  fun setCancelKeyEnabled(enabled: Boolean): IPopupChooserBuilder<T>
  fun addListener(listener: JBPopupListener): IPopupChooserBuilder<T>
  fun setSettingButton(button: Component?): IPopupChooserBuilder<T>
  fun setMayBeParent(mayBeParent: Boolean): IPopupChooserBuilder<T>
  fun setCloseOnEnter(closeOnEnter: Boolean): IPopupChooserBuilder<T>
  fun setAdText(ad: String?): IPopupChooserBuilder<T>
  fun setAdText(ad: String?, alignment: Int): IPopupChooserBuilder<T>
  fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): IPopupChooserBuilder<T>
  fun setSelectionMode(selection: Int): IPopupChooserBuilder<T>
  fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T>
  fun setAccessibleName(title: String?): IPopupChooserBuilder<T>
  fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T>
  fun withHintUpdateSupply(): IPopupChooserBuilder<T>
  fun setFont(f: Font?): IPopupChooserBuilder<T>
  fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T>
  fun createPopup(): JBPopup
  fun getBackgroundUpdater(): ListComponentUpdater
}
