/*
 * Settings page that lists every unique duplicate scope as a checkbox item and shows the selected
 * scope's own settings component in a card panel beside the list. Each scope's configurable is
 * paired once, lazily, with its index configuration, and that pairing drives everything else. A
 * scope counts as modified when its checkbox differs from the stored enabled flag or its own
 * configurable reports changes. Apply writes the checkbox state into the configuration, applies
 * the configurable and then asks for the hash fragment index to be rebuilt. The checkbox list
 * exists only between createComponent and disposeUIResources.
 */
package com.jetbrains.clones.configuration

import com.intellij.ide.IdeBundle
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.ui.CheckBoxList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.clones.index.HashFragmentIndex
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import java.awt.BorderLayout
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.ListSelectionEvent

class DuplicatesConfigurable : SearchableConfigurable {
    override fun getId(): String {
        return "duplicates.index"
    }

    override fun getHelpTopic(): String {
        return "settings.editor.duplicates"
    }

    /**
     * Keys are the scope configurables and values their index configurations; the pairs are built
     * on first use and reused for the life of this page.
     */
    private val configurableSettingsMap by lazy {
        DuplicateScopeExtension
            .findAllUniqueDuplicateScopes()
            .associate { it.createIndexConfigurable() to it.indexConfiguration }
    }

    /**
     * Set by buildPanel and cleared on dispose; while it is null, the safe calls below skip every
     * checkbox read and write.
     */
    private var descriptionList: CheckBoxList<Configurable>? = null

    override fun isModified(): Boolean
            = configurableSettingsMap.keys.any { isConfigurableModified(it) }

    private fun isConfigurableModified(configurable: Configurable): Boolean {
        // The checkbox state and the stored flag are compared as nullable Booleans, so a missing
        // list or a missing map entry also counts as a difference.
        return descriptionList?.isItemSelected(configurable) != configurableSettingsMap[configurable]?.isEnabled
                || configurable.isModified
    }

    override fun getDisplayName(): String
            = IdeBundle.message("configurable.DuplicatesConfigurable.display.name")

    override fun createComponent(): JComponent = buildPanel()

    override fun apply() {
        configurableSettingsMap
            .keys
            .filter { isConfigurableModified(it) }
            .forEach { applyConfigurable(it) }

        // The rebuild is requested on every apply, even when no scope was modified.
        HashFragmentIndex.requestRebuild()
    }

    private fun applyConfigurable(configurable: Configurable) {
        // Without a list there is no checkbox state, so neither the flag nor the configurable is
        // applied.
        descriptionList?.isItemSelected(configurable)?.let { isEnabled ->
            configurableSettingsMap[configurable]?.isEnabled = isEnabled
            configurable.apply()
        }
    }

    override fun reset() {
        configurableSettingsMap
            .keys
            .filter { isConfigurableModified(it) }
            .forEach {
                resetConfigurable(it)
                // Repaints after each reset so the changed checkbox is shown at once.
                descriptionList?.repaint()
            }
    }

    private fun resetConfigurable(configurable: Configurable) {
        configurableSettingsMap[configurable]?.let { config ->
            configurable.reset()
            // Puts the checkbox back to the stored flag after the configurable restores its own
            // fields.
            descriptionList?.setItemSelected(configurable, config.isEnabled)
        }
    }

    private fun buildPanel(): JPanel {
        val panel = JPanel(BorderLayout(JBUI.scale(2), JBUI.scale(2)))
        val descriptionLayout = CardLayout()
        val descriptionPanel = JPanel(descriptionLayout)
        descriptionPanel.border = JBUI.Borders.empty(2, 6)
        panel.add(descriptionPanel, BorderLayout.CENTER)

        val list  = CheckBoxList<Configurable>()
        list.border = JBUI.Borders.empty(2, 6, 2, 24)

        // Scopes whose configurable returns no component get neither a list item nor a card. Each
        // card is keyed by the display name, which showSelectedDescription later uses to find it.
        configurableSettingsMap.forEach { (configurable, config) ->
            val displayName = configurable.displayName
            configurable.createComponent()?.let {
                list.addItem(configurable, displayName, config.isEnabled)
                descriptionPanel.add(it, displayName)
            }
        }

        list.addListSelectionListener { showSelectedDescription(list, descriptionLayout, descriptionPanel, it) }
        list.setCheckBoxListListener { index, value -> updateDescriptionEnabled(list, descriptionPanel, index, value) }

        // Selecting the first item fires the selection listener, so the first card is shown and
        // enabled or disabled to match its checkbox.
        if (!list.isEmpty) {
            list.selectedIndex = 0
        }

        panel.add(JBScrollPane(list), BorderLayout.WEST)

        descriptionList = list
        return panel
    }

    override fun disposeUIResources() {
        descriptionList = null
    }

    private fun showSelectedDescription(
        list: CheckBoxList<Configurable>,
        descriptionLayout: CardLayout,
        descriptionPanel: JPanel,
        event: ListSelectionEvent
    ) {
        val selectedConfigurable = list.getItemAt(list.selectedIndex)
        selectedConfigurable?.let {
            descriptionLayout.show(descriptionPanel, it.displayName)
            // Enables or disables the whole shown card, including its children, according to the
            // item's checkbox.
            UIUtil.setEnabled(descriptionPanel, list.isItemSelected(it), true)
        }
    }

    private fun updateDescriptionEnabled(
        list: CheckBoxList<Configurable>,
        descriptionPanel: JPanel,
        index: Int,
        enabled: Boolean
    ) {
        if (list.getItemAt(index) != null) {
            // Only the currently shown card is affected, because the description panel shows the
            // selected item's card.
            UIUtil.setEnabled(descriptionPanel, enabled, true)
        }
    }
}
