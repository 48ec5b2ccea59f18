/*
 * Holds one duplicate-inspection configuration per language, keyed by `languageName`, plus a
 * single `GlobalSettings`, and maps them to and from JDOM. `write` adds a `GlobalSettings` element
 * and then a `Languages` container with one `language` element per configuration, each tagged with
 * a `name` attribute. `read` matches those elements back to existing configurations by that name.
 */
package com.jetbrains.clones.configuration

import com.intellij.openapi.util.JDOMUtil
import com.jetbrains.clones.languagescope.DuplicateScope
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import org.jdom.Element
import org.jetbrains.annotations.NonNls

class DuplicateInspectionState {
  companion object {
    @NonNls
    private const val fieldGlobal = "GlobalSettings"

    @NonNls
    private const val fieldLanguages = "Languages"

    @NonNls
    private const val fieldLanguage = "language"

    @NonNls
    private const val optionLanguage = "name"
  }

  val globalSettings = GlobalSettings()
  /**
   * The keys are fixed at construction, and `read` only updates existing entries, never adds them,
   * so unknown language names in XML are dropped.
   */
  private val inspectionConfigurations: Map<String, DuplicateInspectionConfiguration>

  init {
    inspectionConfigurations = createDefaultConfigurations()
  }

  private fun createDefaultConfigurations(): Map<String, DuplicateInspectionConfiguration> =
    DuplicateScopeExtension.findAllUniqueDuplicateScopes().associate {
      it.languageName to it.createDefaultConfiguration()
    }

  fun findConfiguration(scope: DuplicateScope): DuplicateInspectionConfiguration? =
    inspectionConfigurations[scope.languageName]

  fun write(node: Element) {
    val containerNode = Element(fieldLanguages)
    inspectionConfigurations.forEach { (name, configuration) ->
      val configNode = Element(fieldLanguage)
      configuration.write(configNode)
      // A configuration that writes nothing leaves no element, and the container itself is only
      // added when at least one language wrote content.
      if (!JDOMUtil.isEmpty(configNode)) {
        configNode.setAttribute(optionLanguage, name)
        containerNode.addContent(configNode)
      }
    }
    val globalSettingsNode = Element(fieldGlobal)
    globalSettings.write(globalSettingsNode)
    if (!JDOMUtil.isEmpty(globalSettingsNode)) {
      node.addContent(globalSettingsNode)
    }
    if (!JDOMUtil.isEmpty(containerNode)) {
      node.addContent(containerNode)
    }
  }

  fun read(node: Element) {
    val containerNode = node.getChild(fieldLanguages)
    // With no `Languages` element, every configuration keeps its current values.
    val configurationNodes: List<Element> = if (containerNode != null) containerNode.children else emptyList()
    configurationNodes.filter { node1 -> node1.name == fieldLanguage }
                      .forEach {
                        val attributeValue = it.getAttributeValue(optionLanguage)
                        // Elements without a `name` attribute, or with a name not in the map, are
                        // skipped.
                        if (attributeValue != null) {
                          inspectionConfigurations[attributeValue]?.let { c -> c.read(it) }
                        }
                      }
    val globalSettingsNode = node.getChild(fieldGlobal)
    if (globalSettingsNode != null) {
      globalSettings.read(globalSettingsNode)
    }
  }
}
