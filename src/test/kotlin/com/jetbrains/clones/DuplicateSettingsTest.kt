/*
 * Tests how the duplicate inspection's settings persist. They are written to XML and read back,
 * migrated from the older tool's profile entry, and changed through the application settings page
 * of the duplicates index. Each test opens a ClonesHost project first. The first and third tests
 * expect exactly one unique duplicate scope among the registered extensions. The third test
 * changes that scope's index setting, which outlives the test, so it restores the setting in a
 * finally block.
 */
package com.jetbrains.clones

import com.intellij.codeInspection.ex.InspectionElementsMergerBase
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.util.JDOMUtil
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.ui.CheckBoxList
import com.jetbrains.clones.configuration.RestrictedDuplicateScope
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import host.HostCommands
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path

class DuplicateSettingsTest {
  @Test
  fun `the inspection settings save and load as XML, and defaults write nothing`() {
    ClonesHost.openProject(emptyMap())
    // single() fails unless exactly one unique duplicate scope is registered.
    val scope = DuplicateScopeExtension.findAllUniqueDuplicateScopes().single()
    val empty = Element("inspection_tool")
    DuplicateInspection().writeSettings(empty)
    // A fresh inspection writes neither a child nor an attribute, so an unchanged profile stores
    // no entry for it.
    assertTrue(JDOMUtil.isEmpty(empty))

    val saved = DuplicateInspection().apply {
      state.findConfiguration(scope)!!.minSize = 33
      state.findConfiguration(scope)!!.isEnabled = false
      state.globalSettings.restrictedDuplicateScope = RestrictedDuplicateScope.SAME_MODULE
    }
    val element = Element("inspection_tool").also { saved.writeSettings(it) }
    // Writing the element to a string and loading it back exercises the real XML text, not only
    // the in-memory element.
    val loaded = DuplicateInspection().apply { readSettings(JDOMUtil.load(JDOMUtil.write(element))) }
    assertEquals(33, loaded.state.findConfiguration(scope)!!.minSize)
    assertFalse(loaded.state.findConfiguration(scope)!!.isEnabled)
    assertEquals(RestrictedDuplicateScope.SAME_MODULE, loaded.state.globalSettings.restrictedDuplicateScope)
  }

  @Test
  fun `the migration moves the old tool's settings to the merged tool`() {
    // trimMargin strips everything up to each '|', leaving the profile XML in the form used by the
    // tool with class Duplicates, with one child per language and a GlobalSettings element.
    val old = """
      |<component name="InspectionProjectProfileManager">
      |  <profile version="1.0">
      |    <inspection_tool class="Duplicates" enabled="true">
      |      <Java><minSize>30</minSize><isEnabled>false</isEnabled></Java>
      |      <GlobalSettings restrictedDuplicateScope="SAME_FILE"/>
      |    </inspection_tool>
      |  </profile>
      |</component>""".trimMargin()
    // Placing the text at the project's default profile path makes opening the project read it, so
    // the merged DuplicatedCode tool must already hold SAME_FILE.
    val project = ClonesHost.openProject(mapOf(".idea/inspectionProfiles/Project_Default.xml" to old))
    val inspection = InspectionProjectProfileManager.getInstance(project).currentProfile.getInspectionTool("DuplicatedCode") as DuplicateInspection
    assertEquals(RestrictedDuplicateScope.SAME_FILE, inspection.state.globalSettings.restrictedDuplicateScope)

    // The merger is also called directly. merge receives the profile's tools keyed by their class
    // attribute and returns the new element, in which the Java child becomes a language element
    // carrying minSize, isEnabled and its name as attributes.
    val merger = ExtensionPointName.create<InspectionElementsMergerBase>("com.intellij.inspectionElementsMerger").extensionList.single()
    val merged = merger.merge(JDOMUtil.load(old).getChild("profile")!!.children.associateBy { it.getAttributeValue("class")!! })!!
    val language = merged.getChild("Languages")!!.getChild("language")!!
    assertEquals(mapOf("minSize" to "30", "isEnabled" to "false", "name" to "Java"), language.attributes)
    assertEquals("DuplicatedCode", merged.getAttributeValue("class"))
  }

  @Test
  fun `the duplicates index page turns a language's index off, the inspection then reports nothing and the off is stored`() {
    val project = ClonesHost.openProject(mapOf("a.kt" to ClonesHost.SHARED, "b.kt" to ClonesHost.OTHER))
    val file = ClonesHost.file(project, "a.kt")
    // Before the index is switched off, the two files yield one duplicate in a.kt.
    assertEquals(1, HostCommands.runInspections(project, file).size)
    val page = ConfigurableEP.APPLICATION_CONFIGURABLE.extensionList.single { it.id == "duplicates.index" }.createConfigurable()!!
    // descendants walks the Swing tree depth-first, yielding each component and then everything
    // inside any container, so the page's only checkbox list can be found without knowing its
    // layout.
    fun Component.descendants(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.descendants() } ?: emptySequence())
    @Suppress("UNCHECKED_CAST")
    val list = page.createComponent().descendants().filterIsInstance<CheckBoxList<Any>>().single()
    val scope = DuplicateScopeExtension.findAllUniqueDuplicateScopes().single()
    try {
      // Unchecking the first item marks the page modified. Applying the page writes the change to
      // the scope's index configuration and to duplicates.xml in the options folder under the
      // config path.
      list.setItemSelected(list.getItemAt(0)!!, false)
      assertTrue(page.isModified())
      HostCommands.apply(page)
      assertFalse(scope.indexConfiguration.isEnabled)
      assertTrue(HostCommands.runInspections(project, file).isEmpty())
      assertTrue(Files.readString(Path.of(PathManager.getConfigPath(), "options", "duplicates.xml")).contains("\"enabledIndex\" value=\"false\""))
    }
    finally {
      // The index setting is shared application state, so it is turned back on even when an
      // assertion fails.
      scope.indexConfiguration.isEnabled = true
    }
  }
}
