/*
 * Converts Swing list and combobox rendering into Fleet protocol TargetPresentation values. Each
 * entry point builds or reuses a JList and asks its renderer for the component of every row. That
 * component is walked recursively to fill a platform TargetPresentationBuilder, which is finally
 * mapped with toFleetTargetPresentation. Labels, colored text containers and panel children are
 * joined by mergePresentation. A component that carries a precomputed presentation in its client
 * property skips the walk, and unsupported types only log a warning.
 */
package fleet.backend.ui

import com.intellij.ide.util.PsiElementListCellRenderer
import com.intellij.navigation.TargetPresentation as PlatformTargetPresentation
import com.intellij.navigation.TargetPresentationBuilder
import com.intellij.psi.PsiElement
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.components.JBList
import fleet.protocol.code.presentation.TargetPresentation
import fleet.util.logging.KLoggers
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

fun <T> comboboxToPresentation(combobox: JComboBox<T>): List<TargetPresentation> {
  val list = JBList<T>().apply {
    model = combobox.model
    // The selection is copied over, but rows are later rendered with isSelected false, so it does
    // not change the output.
    setSelectedValue(combobox.model.selectedItem, false)
    cellRenderer = combobox.renderer
  }
  return jListToTargetPresentation(list)
}


fun <T> itemsWithCellRendererToPresentations(list: List<T>, cellRenderer: ListCellRenderer<T>): List<TargetPresentation> {
  return when (cellRenderer) {
    is PsiElementListCellRenderer<*> -> {
      // PSI renderers skip Swing rendering and compute presentations directly, so every item must
      // be a PsiElement or the cast on the next line throws.
      val renderer = cellRenderer as PsiElementListCellRenderer<PsiElement>
      val presentations = list.map { renderer.computePresentation(it as PsiElement) }
      presentations.map { it.toFleetTargetPresentation() }
    }
    else -> {
      val list1 = JBList(list).apply { setCellRenderer(cellRenderer) }
      return jListToTargetPresentation(list1)
    }
  }
}

fun <T> jListToTargetPresentation(list: JList<T>): List<TargetPresentation> {
  val cellRenderer = list.cellRenderer
  val model = list.model
  return (0 until model.size).map { i ->
    val renderedComponent = cellRenderer.getListCellRendererComponent(list, model.getElementAt(i), i, false, false)
    // The empty seed text lets merges append onto "" rather than onto a placeholder.
    val builder = PlatformTargetPresentation.builder("")
    val presentation = renderedComponentBuilder(builder, renderedComponent).presentation()
    presentation.toFleetTargetPresentation()
  }
}

private fun textContainerBuilder(container: ColoredTextContainer): TargetPresentationBuilder {
  var icon: Icon? = null
  // Each fragment is stringified and concatenated without separators; only a
  // SimpleColoredComponent supplies an icon.
  val list: List<*> = when (container) {
    is SimpleColoredComponent -> {
      val items = ArrayList<Any?>().apply {
        container.iterator().forEach { item -> add(item) }
      }
      icon = container.icon
      items
    }
    is SimpleColoredText -> container.texts
    else -> {
      val logger = KLoggers.logger { "containerToString" }
      if (logger.isWarnEnabled) {
        logger.warn("No conversion for ${container::class.java}")
      }
      emptyList<Any?>()
    }
  }
  return PlatformTargetPresentation
    .builder(list.joinToString(""))
    .icon(icon)
}

private fun renderedComponentBuilder(builder: TargetPresentationBuilder, component: Component): TargetPresentationBuilder {
  if (component is JComponent) {
    // A presentation stored by PsiElementListCellRenderer is preferred over anything derived from
    // the component tree.
    val presentationProperty = component.getClientProperty(PsiElementListCellRenderer.TARGET_PRESENTATION_KEY)
    if (presentationProperty != null) {
      return mergePresentation(builder, presentationProperty as PlatformTargetPresentation)
    }
  }
  // For a panel holding labels "Foo" and "Bar", the fold accumulates "" then "Foo" then "FooBar".
  when (component) {
    is JLabel -> {
      val text = component.text
      val presentation = PlatformTargetPresentation.builder(text)
        .icon(component.icon)
        .presentation()
      return mergePresentation(builder, presentation)
    }
    is ColoredTextContainer -> {
      val presentation = textContainerBuilder(component).presentation()
      return mergePresentation(builder, presentation)
    }
    is JPanel -> {
      // each child is rendered against the original builder and appended to the accumulated one
      return component.components.fold(builder) { acc, subComponent ->
        mergePresentation(
          acc,
          renderedComponentBuilder(builder, subComponent).presentation()
        )
      }
    }
    else -> {
      val logger = KLoggers.logger { "renderedComponentToString" }
      if (logger.isWarnEnabled) {
        logger.warn("No conversion for ${component::class.java}")
      }
      // A fresh empty builder is returned, so inside a panel fold this child adds no text or icon.
      return PlatformTargetPresentation.builder("")
    }
  }
}

private fun mergePresentation(builder: TargetPresentationBuilder, other: PlatformTargetPresentation): TargetPresentationBuilder {
  // Snapshot taken before any change, so appended texts build on the builder's state at entry.
  val presentation = builder.presentation()
  var result = builder
  // A non-null icon from the other presentation replaces the current one.
  other.icon?.let { icon ->
    result = result.icon(icon)
  }
  // With current text "Foo" and other text "Bar" the result is "FooBar"; empty other text leaves
  // it unchanged.
  if (other.presentableText.isNotEmpty()) {
    result = result.presentableText(presentation.presentableText + other.presentableText)
  }
  other.containerText?.let { containerText ->
    if (containerText.isNotEmpty()) {
      result = result.containerText((presentation.containerText ?: "") + containerText)
    }
  }
  other.locationText?.let { locationText ->
    if (locationText.isNotEmpty()) {
      val text = (presentation.locationText ?: "") + locationText
      // An existing location icon wins; the other's is used only when none is set yet.
      result = result.locationText(text, presentation.locationIcon ?: other.locationIcon)
    }
  }
  return result
}
