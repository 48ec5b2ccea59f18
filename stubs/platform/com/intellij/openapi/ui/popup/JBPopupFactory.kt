// Stands in for the IDE platform: the application service that creates popups.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListCellRenderer

/**
 * Declares the factory the code asks for popups. It makes chooser builders over a list of items,
 * yes/no confirmations, list and tree popups built from popup steps, and action-group popups. It
 * also guesses where a popup should be placed. getInstance fetches the factory as an application
 * service through ApplicationManager.
 */
abstract class JBPopupFactory {
  enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

  abstract fun <T> createPopupChooserBuilder(list: MutableList<out T>): IPopupChooserBuilder<T>
  abstract fun createConfirmation(title: String?, onYes: Runnable?, defaultOptionIndex: Int): ListPopup
  abstract fun createConfirmation(title: String?, yesText: String?, noText: String?, onYes: Runnable?, defaultOptionIndex: Int): ListPopup
  abstract fun createConfirmation(title: String?, yesText: String?, noText: String?, onYes: Runnable?, onNo: Runnable?, defaultOptionIndex: Int): ListPopup
  abstract fun guessBestPopupLocation(component: JComponent): RelativePoint
  abstract fun guessBestPopupLocation(dataContext: DataContext): RelativePoint
  abstract fun guessBestPopupLocation(editor: Editor): RelativePoint
  abstract fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, showNumbers: Boolean,
                                      showDisabledActions: Boolean, honorActionMnemonics: Boolean, disposeCallback: Runnable?,
                                      maxRowCount: Int, preselectActionCondition: Condition<in AnAction?>?): ListPopup
  abstract fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, aid: ActionSelectionAid?,
                                      showDisabledActions: Boolean, disposeCallback: Runnable?, maxRowCount: Int,
                                      preselectActionCondition: Condition<in AnAction?>?, actionPlace: String?): ListPopup
  abstract fun createListPopup(step: ListPopupStep<*>): ListPopup
  abstract fun createListPopup(step: ListPopupStep<*>, maxRowCount: Int): ListPopup
  abstract fun createListPopup(project: Project, step: ListPopupStep<*>,
                               cellRendererProducer: Function<in ListCellRenderer<*>, out ListCellRenderer<*>>): ListPopup
  abstract fun createTree(parent: JBPopup?, step: TreePopupStep<*>, parentValue: Any?): TreePopup
  abstract fun createTree(step: TreePopupStep<*>): TreePopup
  abstract fun isBestPopupLocationVisible(editor: Editor): Boolean
  abstract fun getCenterOf(container: JComponent?, content: JComponent?): Point
  abstract fun isPopupActive(): Boolean
  @Deprecated("Use createPopupChooserBuilder")
  abstract fun <T> createListPopupBuilder(list: JList<T>): PopupChooserBuilder<T>
  abstract fun <T> createPopupComponentAdapter(builder: PopupChooserBuilder<T>, list: JList<T>): PopupChooserBuilder.PopupComponentAdapter<T>
  abstract fun <T> createPopupComponentAdapter(builder: PopupChooserBuilder<T>, tree: JTree): PopupChooserBuilder.PopupComponentAdapter<T>
  abstract fun <T> createPopupComponentAdapter(builder: PopupChooserBuilder<T>, table: JTable): PopupChooserBuilder.PopupComponentAdapter<T>

  companion object {
    @JvmStatic
    fun getInstance(): JBPopupFactory = ApplicationManager.getApplication().getService(JBPopupFactory::class.java)
  }
}
