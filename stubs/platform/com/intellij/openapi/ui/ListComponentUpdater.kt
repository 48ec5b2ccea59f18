// Stands in for the IDE platform: replaces a shown list's items while it is open; and the items of a Swing list model.
package com.intellij.openapi.ui

import javax.swing.ListModel

interface ListComponentUpdater {
  fun replaceModel(data: List<*>)

  fun paintBusy(paintBusy: Boolean)
}

fun <T> ListModel<T>.asSequence(): Sequence<T> = (0 until size).asSequence().map { getElementAt(it) }
