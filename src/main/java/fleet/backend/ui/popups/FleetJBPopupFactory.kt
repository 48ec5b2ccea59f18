/*
 * Builds IntelliJ list popups on top of FleetPopupChooserBuilder, so confirmations, action group
 * menus and step-driven lists all become a flat list of values passed to that builder, then
 * createPopup. Confirmations use a two-item list of the yes and no texts and decide which callback
 * to run by comparing the chosen text with the yes text. Action group popups list the group's
 * children, preselect the first child the condition accepts, and run the dispose callback from a
 * close listener. Step-based popups hand the step's values and the step itself to the builder. The
 * custom-renderer variant wraps a GroupedItemsListRenderer that reads text, icons and tooltips
 * from the step. Tree adapters flatten the tree's nodes into a JList and reuse the list adapter.
 */
package fleet.backend.ui.popups

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.asSequence
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory.ActionSelectionAid
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListItemDescriptorAdapter
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.ListPopupStepEx
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.ui.popup.PopupChooserBuilder.PopupComponentAdapter
import com.intellij.openapi.ui.popup.TreePopup
import com.intellij.openapi.ui.popup.TreePopupStep
import com.intellij.openapi.util.Condition
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.PopupFactoryImpl.ActionItem
import com.intellij.ui.popup.list.GroupedItemsListRenderer
import com.intellij.util.ui.tree.TreeUtil

import java.awt.Component
import java.util.Vector
import java.util.function.Function

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListCellRenderer

/**
 * Every override that builds a list popup creates a new FleetPopupChooserBuilder, so no state is
 * shared between popups made by one factory.
 */
class FleetJBPopupFactory : PopupFactoryImpl() {
    override fun <T : Any?> createPopupChooserBuilder(
        list: MutableList<out T>,
    ): IPopupChooserBuilder<T> {
        return FleetPopupChooserBuilder(list)
    }

    override fun createConfirmation(
        title: String?,
        onYes: Runnable?,
        defaultOptionIndex: Int,
    ): ListPopup {
        // Supplies the literal texts Yes and No and no onNo callback, so choosing No does nothing.
        return createConfirmation(title, "Yes", "No", onYes, defaultOptionIndex)
    }

    override fun createConfirmation(
        title: String?,
        yesText: String?,
        noText: String?,
        onYes: Runnable?,
        defaultOptionIndex: Int,
    ): ListPopup {
        // Passes null for onNo, so only the yes choice has an effect.
        return createConfirmation(title, yesText, noText, onYes, null, defaultOptionIndex)
    }

    override fun createConfirmation(
        title: String?,
        yesText: String?,
        noText: String?,
        onYes: Runnable?,
        onNo: Runnable?,
        defaultOptionIndex: Int,
    ): ListPopup {
        // The list always has two entries, so defaultOptionIndex must be 0 or 1; for example 1
        // preselects noText, while 2 throws IndexOutOfBoundsException.
        val options = listOf(yesText, noText)
        return FleetPopupChooserBuilder(options)
            .setTitle(title)
            .setSelectedValue(options[defaultOptionIndex], false)
            .setItemChosenCallback {
                // The choice is matched by text, so if yesText and noText are equal, for example
                // both "OK", either row runs onYes.
                runChosenOption(yesText, onYes, onNo, it)
            }
            .createPopup()
    }

    override fun createActionsStep(
        actionGroup: ActionGroup,
        dataContext: DataContext,
        actionPlace: String?,
        showNumbers: Boolean,
        showDisabledActions: Boolean,
        title: String?,
        component: Component?,
        honorActionMnemonics: Boolean,
        defaultOptionIndex: Int,
        autoSelectionEnabled: Boolean,
    ): ListPopupStep<ActionItem> {
        TODO("Not yet implemented")
    }

    override fun guessBestPopupLocation(component: JComponent): RelativePoint {
        return RelativePoint(java.awt.Point(0, 0))
    }

    override fun guessBestPopupLocation(dataContext: DataContext): RelativePoint {
        return RelativePoint(java.awt.Point(0, 0))
    }

    override fun guessBestPopupLocation(editor: Editor): RelativePoint {
        return RelativePoint(editor.contentComponent, java.awt.Point(0, 0))
    }

    override fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        showNumbers: Boolean,
        showDisabledActions: Boolean,
        honorActionMnemonics: Boolean,
        disposeCallback: Runnable?,
        maxRowCount: Int,
        preselectActionCondition: Condition<in AnAction?>?
    ): ListPopup {
        // The popup rows are the group's direct children, read with a null event.
        val popupChooser =
            FleetPopupChooserBuilder(actionGroup.getChildren(null).toList())
                .setTitle(title)
                .addListener(object : JBPopupListener {
                    override fun onClosed(event: LightweightWindowEvent) {
                        // Tied to closing rather than choosing, so disposeCallback runs however
                        // the popup is dismissed.
                        disposeCallback?.run()
                    }
                })

        // getChildren is called a second time here. With a null condition, or when no child
        // matches, the safe call compares null with true, so selectedValue becomes null.
        val selectedValue = actionGroup
            .getChildren(null)
            .firstOrNull { preselectActionCondition?.value(it) == true }

        return popupChooser.setSelectedValue(selectedValue, true)
            .createPopup()
    }

    override fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        aid: ActionSelectionAid?,
        showDisabledActions: Boolean,
        disposeCallback: Runnable?,
        maxRowCount: Int,
        preselectActionCondition: Condition<in AnAction?>?,
        actionPlace: String?
    ): ListPopup {
        // Maps the aid-based overload onto the boolean one, with showNumbers and
        // honorActionMnemonics both set to true. The aid and actionPlace arguments are not
        // forwarded.
        return createActionGroupPopup(
            title,
            actionGroup,
            dataContext,
            true,
            showDisabledActions,
            true,
            disposeCallback,
            maxRowCount,
            preselectActionCondition
        )
    }

    override fun createListPopup(step: ListPopupStep<*>): ListPopup {
        // The step's values become the rows, and the step is cast unchecked to ListPopupStep<Any?>
        // so the builder accepts it alongside them.
        return FleetPopupChooserBuilder(step.values)
            .setPopupStep(step as ListPopupStep<Any?>)
            .createPopup()
    }

    override fun createListPopup(step: ListPopupStep<*>, maxRowCount: Int): ListPopup {
        // Delegates to the one-argument overload above, so maxRowCount is not passed on.
        return createListPopup(step)
    }

    override fun createListPopup(
        project: Project,
        step: ListPopupStep<*>,
        cellRendererProducer: Function<in ListCellRenderer<*>, out ListCellRenderer<*>>
    ): ListPopup {
        // The producer gets the step-driven GroupedItemsListRenderer as its input, and whatever it
        // returns is cast unchecked to ListCellRenderer<Any> before reaching the builder.
        return FleetPopupChooserBuilder(step.values)
            .setPopupStep(step as ListPopupStep<Any?>)
            .setRenderer(cellRendererProducer.apply(getRendererByListStep(step as ListPopupStep<Any>)) as ListCellRenderer<Any>)
            .createPopup()
    }

    override fun createTree(parent: JBPopup?, step: TreePopupStep<*>, parentValue: Any?): TreePopup {
        TODO("Not yet implemented")
    }

    override fun createTree(step: TreePopupStep<*>): TreePopup {
        TODO("Not yet implemented")
    }

    override fun isBestPopupLocationVisible(editor: Editor): Boolean {
        return true
    }

    override fun getCenterOf(container: JComponent?, content: JComponent?): java.awt.Point {
        return java.awt.Point(0, 0)
    }

    override fun isPopupActive(): Boolean {
        TODO("Not yet implemented")
    }

    @Deprecated("Deprecated in Java")
    override fun <T : Any?> createListPopupBuilder(list: JList<T>): PopupChooserBuilder<T> {
        // Copies the list model's current elements into a Kotlin list through asSequence, then
        // returns the builder in its PopupChooserBuilder form.
        return FleetPopupChooserBuilder(list.model.asSequence().toList() as List<T>).asIJPopupChooserBuilder()
    }

    override fun <T : Any?> createPopupComponentAdapter(
        builder: PopupChooserBuilder<T>,
        list: JList<T>,
    ): PopupComponentAdapter<T> {
        // Wraps the existing builder and JList in the builder's nested ListAdapter, which the tree
        // overload below also reaches.
        return FleetPopupChooserBuilder.ListAdapter<T>(builder, list)
    }

    /**
     * Flattens the nodes of the given tree into a list and adapts that list.
     */
    override fun <T : Any?> createPopupComponentAdapter(
        builder: PopupChooserBuilder<T>,
        tree: JTree,
    ): PopupComponentAdapter<T> {
        // The traverser's nodes are cast unchecked to T and copied into a Vector, because that is
        // the JList constructor used here; the result goes to the list overload above.
        return createPopupComponentAdapter(builder, JList(Vector((TreeUtil.treeTraverser(tree) as Iterable<T>).toList())))
    }

    override fun <T : Any?> createPopupComponentAdapter(
        builder: PopupChooserBuilder<T>,
        table: JTable,
    ): PopupComponentAdapter<T> {
        TODO("Not yet implemented")
    }

    /**
     * Text, icon and selected icon come straight from the step. Separators and captions are always
     * turned off, so no grouping appears even when the step defines it.
     */
    private fun getRendererByListStep(step: ListPopupStep<Any>): GroupedItemsListRenderer<Any> {
        return GroupedItemsListRenderer(object : ListItemDescriptorAdapter<Any>() {
            override fun getTextFor(value: Any): String {
                return step.getTextFor(value)
            }

            override fun getIconFor(value: Any): Icon? {
                return step.getIconFor(value)
            }

            override fun getSelectedIconFor(value: Any): Icon? {
                return step.getSelectedIconFor(value)
            }

            override fun hasSeparatorAboveOf(value: Any): Boolean {
                return false
            }

            override fun getCaptionAboveOf(value: Any): String? {
                return null
            }

            override fun getTooltipFor(value: Any): String? {
                // Only a ListPopupStepEx can supply tooltips. Any other step yields null for every
                // row.
                if (step is ListPopupStepEx<*>) {
                    return (step as ListPopupStepEx<Any>).getTooltipTextFor(value)
                }
                return null
            }
        })
    }

    private companion object {
        // Runs onYes when the yes option was chosen, otherwise onNo; a missing callback does nothing.
        fun runChosenOption(yesText: String?, onYes: Runnable?, onNo: Runnable?, chosen: String?) {
            // Compares with ==, meaning equals on nullable strings: if yesText is null, a null
            // choice counts as yes, and any other choice runs onNo.
            if (chosen == yesText) {
                onYes?.run()
            } else onNo?.run()
        }
    }
}
