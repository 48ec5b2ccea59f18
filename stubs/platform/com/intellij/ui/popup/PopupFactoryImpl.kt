// Stands in for the IDE platform: the popup factory's base, with the step of an action group's actions.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopupStep
import java.awt.Component

abstract class PopupFactoryImpl : JBPopupFactory() {
  /** An action of an action group popup, with its text. */
  class ActionItem(val action: AnAction, val text: String)

  abstract fun createActionsStep(actionGroup: ActionGroup, dataContext: DataContext, actionPlace: String?, showNumbers: Boolean,
                                 showDisabledActions: Boolean, title: String?, component: Component?, honorActionMnemonics: Boolean,
                                 defaultOptionIndex: Int, autoSelectionEnabled: Boolean): ListPopupStep<ActionItem>
}
