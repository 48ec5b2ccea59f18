/*
 * Gathers popup-chooser settings (title, ad text, item presentations, preselection, chosen
 * callback, listeners and an optional list step) and turns them into a FleetJBPopup when
 * createPopup is called. Many IPopupChooserBuilder setters only return the builder or log at trace
 * level, so those options have no effect on the popup. asIJPopupChooserBuilder exposes the same
 * state through a PopupChooserBuilder subclass whose setters forward back to this builder.
 * setPopupStep fills title, preselection and callbacks from a ListPopupStep, and a later setter
 * call overwrites what it stored. ListAdapter links a JList's selection to a PopupChooserBuilder's
 * chosen callback.
 */
package fleet.backend.ui.popups

import com.intellij.openapi.ui.ListComponentUpdater
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.ui.popup.PopupChooserBuilder.PopupComponentAdapter
import com.intellij.openapi.util.Computable
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import fleet.backend.ui.itemsWithCellRendererToPresentations
import fleet.backend.ui.stringTargetPresentation
import fleet.protocol.code.presentation.TargetPresentation
import fleet.util.logging.KLoggers
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import kotlin.jvm.JvmName

/**
 * The item list is fixed at construction, while every other field can change until createPopup
 * reads it.
 */
@Suppress("UnstableApiUsage")
internal class FleetPopupChooserBuilder<T>(val items: List<T>) : IPopupChooserBuilder<T> {

    private var title: String? = null
    private var adText: String? = null
    /**
     * Always holds a set-based consumer: single-item callbacks are wrapped before they are stored,
     * and the latest call of either setter wins.
     */
    private var callback : Consumer<in MutableSet<out T>>? = null
    /**
     * Stays null until setSelectedValue or setPopupStep stores a value, and null is handed to the
     * popup unchanged.
     */
    private var preselection: T? = null
    private var popupStep: ListPopupStep<T>? = null
    /**
     * Null until setRenderer runs, in which case createPopup falls back to each item's toString.
     */
    private var itemPresentations: List<TargetPresentation>? = null
    /**
     * Only grows: addListener appends, and duplicates are kept.
     */
    private val listeners = mutableListOf<JBPopupListener>()

    /**
     * Runs every item through the renderer right away, so the presentations reflect the renderer
     * at this moment; a second call replaces them.
     */
    override fun setRenderer(renderer: ListCellRenderer<in T>): FleetPopupChooserBuilder<T> =
      also {
          logger.trace { "setRenderer $renderer" }
          itemPresentations = itemsWithCellRendererToPresentations(items, renderer)
      }

    /**
     * The wrapper passes set.singleOrNull() to the caller's consumer: a chosen set {a} gives a,
     * while an empty set or {a, b} gives null.
     */
    override fun setItemChosenCallback(callback: Consumer<in T>): FleetPopupChooserBuilder<T> =
       also { this.callback = Consumer { notifyChosenSet(callback, it) } }

    override fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>): FleetPopupChooserBuilder<T> =
        also { this.callback = callback}


    /**
     * Accepted to satisfy the interface and ignored, as are the other setters here that only
     * return this.
     */
    override fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setTitle(title: String): FleetPopupChooserBuilder<T> =
        also { this.title = title }
    /**
     * The JVM name is needed because this nullable overload and the non-null override both compile
     * to setTitle(String) and would clash; setPopupStep uses it for the step's nullable title.
     */
    @JvmName("setTitle1")
    fun setTitle(title: String?): FleetPopupChooserBuilder<T> =
        also { this.title = title }
    override fun setCouldPin(callback: Processor<in JBPopup>?): FleetPopupChooserBuilder<T> = this
    override fun setRequestFocus(requestFocus: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setResizable(forceResizable: Boolean): FleetPopupChooserBuilder<T> = this
    override fun setMovable(forceMovable: Boolean): FleetPopupChooserBuilder<T> = this
    override fun setDimensionServiceKey(key: String?): FleetPopupChooserBuilder<T> = this
    override fun setUseDimensionServiceForXYLocation(use: Boolean): FleetPopupChooserBuilder<T> = this

    /**
     * The callback is only traced and is not stored, so nothing from it reaches createPopup.
     */
    override fun setCancelCallback(callback: Computable<Boolean>): FleetPopupChooserBuilder<T> = also {
        logger.trace { "Cancel callback $callback"}
    }


    override fun setAlpha(alpha: Float): FleetPopupChooserBuilder<T> = this
    override fun setAutoselectOnMouseMove(doAutoSelect: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setNamerForFiltering(namer: Function<in T, String>?): FleetPopupChooserBuilder<T> = also {
        logger.trace { "NamerForFiltering $namer"  }
    }
    override fun setFilterAlwaysVisible(state: Boolean): IPopupChooserBuilder<T> = this

    override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setModalContext(modalContext: Boolean): FleetPopupChooserBuilder<T> = also {
        logger.trace { "Modal context $modalContext" }
    }

    override fun setMinSize(dimension: Dimension?): FleetPopupChooserBuilder<T> = this

    override fun registerKeyboardAction(
        keyStroke: KeyStroke?,
        actionListener: ActionListener?
    ): FleetPopupChooserBuilder<T> = this

    override fun setAutoSelectIfEmpty(autoSelect: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setCancelKeyEnabled(enabled: Boolean): FleetPopupChooserBuilder<T> = this

    /**
     * Listeners are kept in call order, and the whole list goes to the popup in createPopup.
     */
    override fun addListener(listener: JBPopupListener): FleetPopupChooserBuilder<T> = also {
        listeners.add(listener)
    }

    override fun setSettingButton(button: Component?): FleetPopupChooserBuilder<T> = this

    override fun setMayBeParent(mayBeParent: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setCloseOnEnter(closeOnEnter: Boolean): FleetPopupChooserBuilder<T> = this

    override fun setAdText(ad: String?): FleetPopupChooserBuilder<T> = also {
        adText = ad
    }

    /**
     * The alignment argument is dropped, and only the text is kept.
     */
    override fun setAdText(ad: String?, alignment: Int): FleetPopupChooserBuilder<T> = setAdText(ad)

    override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): FleetPopupChooserBuilder<T>  = this

    /**
     * Only traced; whatever the mode, a single-item chosen callback still receives singleOrNull of
     * the chosen set.
     */
    override fun setSelectionMode(selection: Int): FleetPopupChooserBuilder<T> = also {
        logger.trace { "setSelectionMode $selection" }
    }

    /**
     * shouldScroll is ignored, and a later call replaces the stored value.
     */
    override fun setSelectedValue(preselection: T, shouldScroll: Boolean): FleetPopupChooserBuilder<T> = also {
        this.preselection = preselection
    }

    override fun setAccessibleName(title: String?): FleetPopupChooserBuilder<T> = this

    override fun setItemSelectedCallback(c: Consumer<in T>?): FleetPopupChooserBuilder<T> =  also {
        logger.trace { "ItemSelectedCallback $c" }
    }

    override fun withHintUpdateSupply(): FleetPopupChooserBuilder<T> = this

    override fun setFont(f: Font?): FleetPopupChooserBuilder<T> = this

    override fun setVisibleRowCount(visibleRowCount: Int): FleetPopupChooserBuilder<T> = this

    /**
     * The order matters only in that each step overwrites earlier builder state: title, then
     * preselection, then the chosen callback; the cancel callback is passed to setCancelCallback,
     * which keeps nothing.
     */
    fun setPopupStep(step: ListPopupStep<T>) = also {
        popupStep = step
        setTitle(step.title)
        // The preselection comes from the step's own values, not from items; with values [a, b,
        // c], index 1 preselects b, while index 3 or -1 gives null from getOrNull and leaves the
        // preselection untouched.
        step.getValues().getOrNull(step.defaultOptionIndex)?.also { setSelectedValue(it, true) }
        // Registered through setItemChosenCallback, so chooseItem receives the single chosen item,
        // or null when the set isn't exactly one element.
        setItemChosenCallback { chooseItem(step, it) }
        setCancelCallback { cancelStep(step) }
    }

    /**
     * Reads the current state each time, so one builder can produce several popups, each
     * reflecting the settings at its call.
     */
    override fun createPopup(): FleetJBPopup<T> {

        val finalTitle = title
        val finalAdText = adText
        val finalItems = items
        // Without a renderer, items [1, 2] become string presentations of "1" and "2".
        val finalPresentations = itemPresentations ?: items.map { stringTargetPresentation(it.toString()) }
        val finalPreselection = preselection

        return FleetJBPopup(
            finalTitle, finalAdText, finalItems, finalPresentations, finalPreselection, listeners, callback, popupStep
        )
    }

    override fun getBackgroundUpdater(): ListComponentUpdater {
        TODO("Not yet implemented")
    }

    companion object {
        /**
         * One logger is shared by all builder instances; the trace lambdas are only evaluated when
         * tracing is enabled.
         */
        val logger = KLoggers.logger(FleetPopupChooserBuilder::class)
        /**
         * singleOrNull turns a one-element set into its element and any other size into null.
         */
        private fun <T> notifyChosenSet(callback: Consumer<in T>, set: Set<T>) {
            callback.consume(set.singleOrNull())
        }

        /**
         * Reports a final choice to the step, then runs its finalRunnable if one is set; the step
         * returned by onChosen is not used here.
         */
        private fun <T> chooseItem(step: ListPopupStep<T>, i: T) {
            step.onChosen(i, true)
            step.finalRunnable?.run()
        }

        /**
         * Notifies the step and always returns true.
         */
        private fun <T> cancelStep(step: ListPopupStep<T>): Boolean {
            step.canceled();
            return true
        }
    }


    /**
     * Each call builds a new wrapper around an empty JList, but all wrappers write into this
     * builder's shared state; four setters (auto-pack height, min size, window deactivation, font)
     * return the wrapper without forwarding, which matches the outer builder ignoring them too.
     */
    fun asIJPopupChooserBuilder() = object : PopupChooserBuilder<T>(
        JList<T>()
    ) {

        override fun setRenderer(renderer: ListCellRenderer<in T>): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setRenderer(renderer) }

        // Forwarding here means the outer builder's singleOrNull wrapping also applies to
        // callbacks set through the wrapper.
        override fun setItemChosenCallback(callback: Consumer<in T>): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setItemChosenCallback(callback) }

        override fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setItemsChosenCallback(callback) }

        override fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setCancelOnClickOutside(cancelOnClickOutside) }

        override fun setTitle(title: String): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setTitle(title) }

        override fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setCouldPin(callback) }

        override fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setRequestFocus(requestFocus) }

        override fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setResizable(forceResizable) }

        override fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setMovable(forceMovable) }

        override fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setDimensionServiceKey(key) }

        override fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setUseDimensionServiceForXYLocation(use) }

        override fun setCancelCallback(callback: Computable<Boolean>): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setCancelCallback(callback) }

        override fun setAlpha(alpha: Float): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setAlpha(alpha) }

        override fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setAutoselectOnMouseMove(doAutoSelect) }

        override fun setNamerForFiltering(namer: Function<in T, String>?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setNamerForFiltering(namer) }

        override fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setFilterAlwaysVisible(state) }

        override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): PopupChooserBuilder<T> = this

        override fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setModalContext(modalContext) }

        override fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> = this

        override fun registerKeyboardAction(
            keyStroke: KeyStroke?,
            actionListener: ActionListener?
        ): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.registerKeyboardAction(keyStroke, actionListener) }

        override fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setAutoSelectIfEmpty(autoSelect) }

        override fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setCancelKeyEnabled(enabled) }

        override fun addListener(listener: JBPopupListener): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.addListener(listener) }

        override fun setSettingButton(button: Component?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setSettingButton(button) }

        override fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setMayBeParent(mayBeParent) }

        override fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setCloseOnEnter(closeOnEnter) }

        override fun setAdText(ad: String?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setAdText(ad) }

        override fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setAdText(ad, alignment) }

        override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> = this

        override fun setSelectionMode(selection: Int): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setSelectionMode(selection) }

        override fun setSelectedValue(preselection: T, shouldScroll: Boolean): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setSelectedValue(preselection, shouldScroll) }

        override fun setAccessibleName(title: String?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setAccessibleName(title) }

        override fun setItemSelectedCallback(c: Consumer<in T>?): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setItemSelectedCallback(c) }

        override fun withHintUpdateSupply(): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.withHintUpdateSupply() }

        override fun setFont(f: Font?): PopupChooserBuilder<T> = this

        override fun setVisibleRowCount(visibleRowCount: Int): PopupChooserBuilder<T> =
            apply { this@FleetPopupChooserBuilder.setVisibleRowCount(visibleRowCount) }

        // The popup is built entirely from the outer builder's state, not from the JList handed to
        // the superclass.
        override fun createPopup(): FleetJBPopup<T> = this@FleetPopupChooserBuilder.createPopup()

        override fun getBackgroundUpdater(): ListComponentUpdater = this@FleetPopupChooserBuilder.getBackgroundUpdater()
    }

    /**
     * Created with a builder and a list; on creation it copies the list's first selected value, if
     * any, into the builder as the preselection without scrolling.
     */
    class ListAdapter<T>(private val builder: PopupChooserBuilder<T>, private val list: JList<T>) : PopupComponentAdapter<T> {
        init {
            // The safe call and the == false check skip the preselection when the selection list
            // is null or empty.
            if (list.selectedValuesList?.isEmpty() == false) {
                builder.setSelectedValue(list.selectedValuesList.first(), false)
            }
        }


        override fun getComponent(): JComponent = list

        override fun createScrollPane(): JScrollPane {
            TODO("Not yet implemented")
        }

        /**
         * When an item is chosen, single() throws if the set is empty or holds several items;
         * otherwise the item is selected in the JList without scrolling, and then the callback
         * runs, if there is one.
         */
        override fun setItemsChosenCallback(callback: Consumer<in MutableSet<out T>>?) {
            builder.setItemsChosenCallback { list.setSelectedValue(it.single(), false); callback?.consume(it) }
        }

        /**
         * Goes through setItemsChosenCallback, so the JList selection sync and the one-item rule
         * also apply to single-item consumers.
         */
        override fun setItemChosenCallback(callback: Consumer<in T>?) {
            setItemsChosenCallback { callback?.consume(it.single()) }
        }
    }



}
