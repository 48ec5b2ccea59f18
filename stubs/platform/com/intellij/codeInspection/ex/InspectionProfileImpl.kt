// Stands in for the IDE platform: an inspection profile: one instance of each registered local inspection with its enabled
// flag and settings. It reads and writes the profile XML (inspection_tool elements), merging folded tools' old settings.
package com.intellij.codeInspection.ex

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.LocalInspectionEP
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import org.jdom.Element
import java.util.function.Consumer

class InspectionProfileImpl(val name: String, private val onChange: (InspectionProfileImpl) -> Unit = {}) {
  private class ToolState(val tool: LocalInspectionTool, var enabled: Boolean)

  private val tools: Map<String, ToolState> = LocalInspectionEP.LOCAL_INSPECTION.extensionList.mapNotNull { ep ->
    val tool = ApplicationManager.getApplication().instantiate(ep.implementationClass ?: return@mapNotNull null) as? LocalInspectionTool
    tool?.let { (ep.shortName ?: it.getShortName()) to ToolState(it, ep.enabledByDefault != "false") }
  }.toMap()

  val enabledTools: List<LocalInspectionTool> get() = tools.values.filter { it.enabled }.map { it.tool }

  fun getInspectionTool(shortName: String): InspectionProfileEntry? = tools[shortName]?.tool

  fun isToolEnabled(shortName: String): Boolean = tools[shortName]?.enabled == true

  fun setToolEnabled(shortName: String, enabled: Boolean) {
    tools[shortName]?.enabled = enabled
    onChange(this)
  }

  /** Hands the profile's instance of the tool named by the key to the consumer, then stores the profile. */
  @Suppress("UNCHECKED_CAST")
  fun <T : InspectionProfileEntry> modifyToolSettings(key: Key<T>, element: PsiElement, consumer: Consumer<T>) {
    val tool = tools[key.toString()]?.tool ?: return
    consumer.accept(tool as T)
    onChange(this)
  }

  /** Stores the profile after its tools' settings were changed in their options (an options window's Apply). */
  fun commit() = onChange(this)

  fun readExternal(profile: Element) {
    val elements = profile.getChildren(InspectionElementsMergerBase.INSPECTION_TOOL)
      .associateBy { it.getAttributeValue(InspectionElementsMergerBase.CLASS).orEmpty() }.toMutableMap()
    for (merger in MERGER_EP.extensionList) {
      if (merger.getMergedToolName() !in elements) merger.merge(elements)?.let { elements[merger.getMergedToolName()] = it }
    }
    for ((shortName, state) in tools) {
      val element = elements[shortName] ?: continue
      element.getAttributeValue("enabled")?.let { state.enabled = it.toBoolean() }
      state.tool.readSettings(element)
    }
  }

  fun writeExternal(profile: Element) {
    for ((shortName, state) in tools) {
      val element = Element(InspectionElementsMergerBase.INSPECTION_TOOL).setAttribute(InspectionElementsMergerBase.CLASS, shortName)
      element.setAttribute("enabled", state.enabled.toString())
      state.tool.writeSettings(element)
      profile.addContent(element)
    }
  }

  companion object {
    private val MERGER_EP = ExtensionPointName.create<InspectionElementsMergerBase>("com.intellij.inspectionElementsMerger")
  }
}
