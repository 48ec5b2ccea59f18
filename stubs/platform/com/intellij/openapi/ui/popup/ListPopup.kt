// Stands in for the IDE platform: a popup that lists the values of a step to choose from.
package com.intellij.openapi.ui.popup

interface ListPopup : JBPopup {
  fun getListStep(): ListPopupStep<*>?
}
