// Stands in for the IDE platform: an inspection as a profile holds it: its short name and its settings as XML.
package com.intellij.codeInspection

import org.jdom.Element
import javax.swing.JComponent

abstract class InspectionProfileEntry {
  /** The class name less "Inspection", unless the tool names itself. */
  open fun getShortName(): String = javaClass.simpleName.removeSuffix("Inspection")

  open fun getDisplayName(): String = getShortName()

  open fun readSettings(node: Element) {}

  open fun writeSettings(node: Element) {}

  /** The panel of the tool's options, or null when it has none. */
  open fun createOptionsPanel(): JComponent? = null
}
