/*
 * Builds the Swing options panel for the duplicate inspection: a restricted-scope combo box on
 * top, a checkbox list of languages on the left and a card-layout area in the center holding one
 * configuration panel per language. Picking a row shows that language's card and enables or greys
 * it according to the row's checkbox. Ticking a checkbox writes `isEnabled` into the matching
 * configuration of the shared `DuplicateInspectionState`. The combo box writes its choice straight
 * into `GlobalSettings`, so all edits go to the state objects as they happen.
 */
package com.jetbrains.clones.configuration

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CheckBoxList
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.layout.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.clones.languagescope.DuplicateScope
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.event.ItemEvent
import javax.swing.JPanel
import javax.swing.event.ListSelectionEvent

fun createDuplicateOptionsPanel(inspectionState: DuplicateInspectionState): JPanel {
  val panel = JPanel(BorderLayout(JBUI.scale(2), JBUI.scale(2)))
  val globalSettingsPanel = createGlobalSettings(inspectionState.globalSettings).apply {
    border = JBUI.Borders.empty(1)
  }
  val languageList: CheckBoxList<DuplicateScope> = CheckBoxList<DuplicateScope>().apply {
    border = JBUI.Borders.empty(2, 4, 2, 8)
  }
  val descriptionLayout = CardLayout()
  val descriptionPanel = JPanel(descriptionLayout).apply {
    border = JBUI.Borders.emptyLeft(12)
  }

  panel.add(descriptionPanel, BorderLayout.CENTER)
  panel.add(globalSettingsPanel, BorderLayout.NORTH)

  // A language gets a row only if its index configuration is enabled and the state holds a
  // configuration for it. Each card is registered under `languageName`, and the selection listener
  // later shows a card by that same string.
  DuplicateScopeExtension.findAllUniqueDuplicateScopes()
    .filter { it.indexConfiguration.isEnabled }
    .forEach { scope ->
      inspectionState.findConfiguration(scope)?.let {
        languageList.addItem(scope, scope.languageName, it.isEnabled)
        descriptionPanel.add(scope.createConfigurationPanel(it), scope.languageName)
      }
    }
  languageList.addListSelectionListener { showSelectedDescription(languageList, descriptionLayout, descriptionPanel, it) }
  languageList.setCheckBoxListListener { index: Int, checked: Boolean -> onLanguageCheckedChanged(languageList, inspectionState, descriptionPanel, index, checked) }

  // Moving the selection from none to row 0 fires the selection listener, so the first card is
  // shown and enabled or greyed at once. An empty list has no row to select and leaves the center
  // blank.
  if (!languageList.isEmpty) {
    languageList.selectedIndex = 0
  }

  panel.add(JBScrollPane(languageList), BorderLayout.WEST)

  return panel
}

fun createGlobalSettings(settings: GlobalSettings): JPanel {
  // The combo offers every entry of `RestrictedDuplicateScope.options`, and the renderer labels
  // each entry with its `presentableText`.
  val comboBox = ComboBox(RestrictedDuplicateScope.options.toTypedArray())
  val renderer = SimpleListCellRenderer.create<RestrictedDuplicateScope>("") { it.describeScope() }
  comboBox.renderer = renderer
  comboBox.selectedItem = settings.restrictedDuplicateScope
  comboBox.addItemListener { onScopeSelected(settings, comboBox, it) }

  return panel {
    row(DuplicatesBundle.getMessage("duplicate.settings.inspection.scope")) {
      comboBox()
    }
  }
}

/**
 * Resolves the selected row's scope and flips the card layout to the card named after its
 * language. A null item is ignored.
 */
private fun showSelectedDescription(languageList: CheckBoxList<DuplicateScope>, descriptionLayout: CardLayout, descriptionPanel: JPanel, event: ListSelectionEvent) {
  val selectedIndex = languageList.selectedIndex
  val value: DuplicateScope? = languageList.getItemAt(selectedIndex)
  if (value != null) {
    descriptionLayout.show(descriptionPanel, value.languageName)
    // The whole description panel, children included, follows the row's checkbox, so an unchecked
    // language shows its settings disabled.
    UIUtil.setEnabled(descriptionPanel, languageList.isItemSelected(selectedIndex), true)
  }
}

private fun onLanguageCheckedChanged(languageList: CheckBoxList<DuplicateScope>, inspectionState: DuplicateInspectionState, descriptionPanel: JPanel, index: Int, checked: Boolean) {
  languageList.getItemAt(index)?.let { scope ->
    inspectionState.findConfiguration(scope)?.let { it.isEnabled = checked }
    UIUtil.setEnabled(descriptionPanel, checked, true)
  }
}

private fun RestrictedDuplicateScope.describeScope(): String {
  return presentableText
}

/**
 * An item listener fires for both the deselected and the selected item. Reading the combo's
 * current index means both events store the newly chosen scope.
 */
private fun onScopeSelected(settings: GlobalSettings, scopeComboBox: ComboBox<RestrictedDuplicateScope>, event: ItemEvent) {
  val selectedScope: RestrictedDuplicateScope = scopeComboBox.getItemAt(scopeComboBox.selectedIndex)
  settings.restrictedDuplicateScope = selectedScope
}
