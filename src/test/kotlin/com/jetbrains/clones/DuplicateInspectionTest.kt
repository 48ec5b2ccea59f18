/*
 * Tests the duplicated-code inspection on a two-file project where each file starts with a
 * ClonesHost constant and ends with a function found in neither other file. The first test runs
 * the inspection per file and checks the single reported range, what it covers and its fixes. The
 * second test changes the restricted-scope setting of the profile's inspection object in place and
 * reruns the inspection after each change, so each step depends on the setting and modules left by
 * the step before.
 */
package com.jetbrains.clones

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.util.TextRange
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.jetbrains.clones.configuration.RestrictedDuplicateScope
import host.HostCommands
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DuplicateInspectionTest {
  /**
   * "src/b.kt" lies in the src folder so that the second test can turn that folder into a module
   * of its own.
   */
  private val files = mapOf(
    "a.kt" to ClonesHost.SHARED + "\nfun lonely() {\n  while (true) { stop(1) }\n}\n",
    "src/b.kt" to ClonesHost.OTHER + "\nfun apart() {\n  val a = b.c(d, e, f)\n  return [a, a, 1, 2]\n}\n",
  )

  @Test
  fun `reports the shared block in each file and not the block that differs`() {
    val project = ClonesHost.openProject(files)
    for ((path, unique) in listOf("a.kt" to "while (true)", "src/b.kt" to "return [a")) {
      val file = ClonesHost.file(project, path)
      val text = String(file.contentsToByteArray())
      val problems = HostCommands.runInspections(project, file)
      assertEquals(1, problems.size, path)
      // The range must span from the file's first "val " to its first "\"item\")", yet must not
      // reach the start of the file's own function.
      val range = problems.single().textRangeInElement!!
      assertTrue(range.contains(TextRange(text.indexOf("val "), text.indexOf("\"item\")"))), "$path: $range")
      assertFalse(range.contains(text.indexOf(unique)), "$path: $range")
      assertEquals(listOf("Show duplicates like this", "Navigate to duplicate", "Hide similar duplicates"),
                   problems.single().fixes.map { it.getFamilyName() })
    }
  }

  @Test
  fun `a scope restricted to the same file or module drops duplicates in other files or in a submodule's folder`() {
    val project = ClonesHost.openProject(files)
    val inspection = InspectionProjectProfileManager.getInstance(project).currentProfile.getInspectionTool("DuplicatedCode") as DuplicateInspection
    inspection.state.globalSettings.restrictedDuplicateScope = RestrictedDuplicateScope.SAME_FILE
    // Under SAME_FILE the matching block lives in the other file, so a.kt gets no problem.
    assertTrue(HostCommands.runInspections(project, ClonesHost.file(project, "a.kt")).isEmpty())
    inspection.state.globalSettings.restrictedDuplicateScope = RestrictedDuplicateScope.SAME_MODULE
    assertEquals(1, HostCommands.runInspections(project, ClonesHost.file(project, "a.kt")).size)
    // SAME_MODULE still reported the duplicate, but once src is a module named "sub", src/b.kt is
    // outside a.kt's module and the same scope reports nothing.
    ModuleManager.getInstance(project).newModule("sub", ClonesHost.file(project, "src"))
    assertTrue(HostCommands.runInspections(project, ClonesHost.file(project, "a.kt")).isEmpty())
  }
}
