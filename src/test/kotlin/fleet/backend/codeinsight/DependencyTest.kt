package fleet.backend.codeinsight

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The snippet variables' graph: a session is refused on a cycle; a changed variable recomputes what reads it. */
class DependencyTest {
  @Test
  fun `a cycle through several variables is found, a shared dependency is not one`() {
    assertTrue(listOf(Dependency("a", "b"), Dependency("b", "c"), Dependency("c", "a")).buildGraphAndFindCycle())
    assertFalse(listOf(Dependency("a", "c"), Dependency("b", "c"), Dependency("a", "b")).buildGraphAndFindCycle())
  }

  @Test
  fun `dependents are transitive and leave out the changed variable and what it reads`() {
    val deps = listOf(Dependency("b", "a"), Dependency("c", "b"), Dependency("a", "x"), Dependency("d", "y"))
    assertEquals(setOf("b", "c"), findDependents(deps, "a"))
  }
}
