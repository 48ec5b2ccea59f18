/*
 * Migrates saved settings of the old "Duplicates" inspection into the "DuplicatedCode" tool. Old
 * Java values become a named language entry, and the global restricted scope is copied over. For
 * example, a Java child holding minSize "10" and isEnabled "true" turns into a language element
 * with minSize="10", isEnabled="true" and name="Java" under Languages.
 */
package com.jetbrains.clones.configuration

import com.intellij.codeInspection.ex.InspectionElementsMergerBase
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.getOrCreate
import org.jdom.Element

class DuplicatesInspectionMerger : InspectionElementsMergerBase() {
    // Moves the old Java-only settings into a "language" entry and copies the global scope setting.
    internal fun wrapElement(sourceElement: Element, toolElement: Element): Element {
        val javaSection = sourceElement.getChild("Java")
        // Text that is not an integer yields null, so no minSize attribute is written.
        val minSize = javaSection?.getChild("minSize")?.text?.toIntOrNull()
        // Any text other than "true", ignoring case, is read as false.
        val isEnabled = javaSection?.getChild("isEnabled")?.text?.toBoolean()
        val languageSection = Element("language")
        minSize?.let {
            languageSection.setAttribute("minSize", it.toString())
        }
        isEnabled?.let {
            languageSection.setAttribute("isEnabled", it.toString())
        }
        // If neither value was found, no language entry is created.
        if (!JDOMUtil.isEmpty(languageSection)) {
            languageSection.setAttribute("name", "Java")
            toolElement.getOrCreate("Languages").addContent(languageSection)
        }

        val globalSection = sourceElement.getChild("GlobalSettings")
        val scope = globalSection?.getAttributeValue("restrictedDuplicateScope")

        scope?.let {
            toolElement.getOrCreate("GlobalSettings").setAttribute("restrictedDuplicateScope", it)
        }
        return toolElement
    }

    override fun transformElement(sourceToolName: String, sourceElement: Element, toolElement: Element): Element = wrapElement(sourceElement, toolElement)

    override fun getMergedToolName(): String = "DuplicatedCode"

    override fun getSourceToolNames(): Array<String> = arrayOf("Duplicates")

    /**
     * The suppression IDs are the old tool names, so the merged tool also recognizes suppressions
     * written for "Duplicates".
     */
    override fun getSuppressIds(): Array<String> = sourceToolNames
}
