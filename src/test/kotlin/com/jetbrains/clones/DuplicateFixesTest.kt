/*
 * Applies the fixes offered for the one duplicated-code problem found in a.kt, whose function
 * repeats the shape of b.kt's function under other names. Each test picks a fix by its index in
 * `problem.fixes`, in the order the test names use them: show duplicates, navigate, then hide
 * similar. It then checks the tool window list, the selected editor and caret, or the inspection's
 * minimum size.
 */
package com.jetbrains.clones

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.jetbrains.clones.languagescope.DuplicateScopeExtension
import com.jetbrains.clones.toolwindow.DuplicateViewManager
import host.HostCommands
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JList

class DuplicateFixesTest {
  /**
   * These initializers run in order for each test instance, so every test gets its own project.
   * `single()` fails unless a.kt has exactly one problem.
   */
  private val project = ClonesHost.openProject(mapOf("a.kt" to ClonesHost.SHARED, "b.kt" to ClonesHost.OTHER))
  private val fileA = ClonesHost.file(project, "a.kt")
  private val problem = HostCommands.runInspections(project, fileA).single()

  private fun applyFix(index: Int) = HostCommands.applyFix(project, problem, problem.fixes[index])

  /**
   * Walks the Swing tree depth first, each component before its children, so the list is found
   * without knowing the panel's layout.
   */
  private fun Component.descendants(): Sequence<Component> =
    sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.descendants() } ?: emptySequence())

  @Test
  fun `show duplicates like this lists the fragment and its duplicate in the tool window`() {
    applyFix(0)
    val content = ToolWindowManager.getInstance(project).getToolWindow(DuplicateViewManager.TOOL_WINDOW_ID)!!.contentManager.selectedContent!!
    // Takes the first non-empty list, skipping empty ones; its two entries are the fragment and
    // its duplicate.
    val list = content.component.descendants().filterIsInstance<JList<*>>().first { it.model.size > 0 }
    assertEquals(2, list.model.size)
  }

  @Test
  fun `navigate to duplicate opens the other file at the duplicate`() {
    applyFix(1)
    val manager = FileEditorManager.getInstance(project)
    assertEquals("b.kt", manager.selectedFile!!.name)
    // Inspecting b.kt gives the duplicate's range there, and the caret must land at its start.
    val duplicate = HostCommands.runInspections(project, manager.selectedFile!!).single().textRangeInElement!!
    assertEquals(duplicate.startOffset, manager.selectedTextEditor!!.caretModel.offset)
  }

  @Test
  fun `navigate to duplicate goes to the next copy of the file by offset and wraps to the first`() {
    val copy = "fun f(a) {\nval b = a + 1\nif (b > 2) {\nreturn b * 3\n}\n}\n"
    val project = ClonesHost.openProject(mapOf("c.kt" to copy + "11111\n" + copy + "222\n" + copy)) // copies at offsets 0, 61, 120
    val editor = { FileEditorManager.getInstance(project).selectedTextEditor!! }
    val lines = HostCommands.runInspections(project, ClonesHost.file(project, "c.kt")).associate { problem ->
      HostCommands.applyFix(project, problem, problem.fixes[1])
      // Problem line numbers are zero-based, so 1 is added to both sides; each entry maps a copy's
      // first line to the caret line after navigating.
      problem.lineNumber + 1 to editor().document.getLineNumber(editor().caretModel.offset) + 1
    }
    // 1 goes to 8, 8 goes to 15, and 15 wraps back to 1.
    assertEquals(mapOf(1 to 8, 8 to 15, 15 to 1), lines)
  }

  @Test
  fun `hide similar duplicates raises the minimum size above the clone and undo restores it`() {
    // Looks the inspection up by its tool id in the current profile; the cast fails if another
    // type is registered there.
    val inspection = InspectionProjectProfileManager.getInstance(project).currentProfile.getInspectionTool("DuplicatedCode") as DuplicateInspection
    val configuration = inspection.state.findConfiguration(DuplicateScopeExtension.findAllUniqueDuplicateScopes().single())!!
    val minSize = configuration.minSize
    applyFix(2)
    assertTrue(configuration.minSize > minSize)
    // With the minimum size raised above the clone, a.kt reports nothing; the undo then restores
    // both the size and the single problem.
    assertTrue(HostCommands.runInspections(project, fileA).isEmpty())
    UndoManager.getInstance(project).undo()
    assertEquals(minSize, configuration.minSize)
    assertEquals(1, HostCommands.runInspections(project, fileA).size)
  }
}
