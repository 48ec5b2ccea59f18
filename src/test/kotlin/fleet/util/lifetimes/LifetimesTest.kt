/*
 * Checks the lifetime rules: a nested lifetime ends with its parent, `using` ends its scoped
 * lifetime even when the body throws, and an intersection ends when either side ends. Termination
 * actions run newest first, and a failing action does not stop the others. After termination,
 * `add` runs at once while `addIfAlive` drops its action. The eternal lifetime never runs its
 * actions.
 */
package fleet.util.lifetimes

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LifetimesTest {
  @Test
  fun `nested lifetimes end with their parent, and using ends its lifetime even on failure`() {
    val parent = LifetimeSource()
    val child = parent.nested()
    val events = mutableListOf<String>()
    child.add { events += "child" }
    assertThrows<IllegalStateException> {
      parent.using { scoped ->
        scoped.add { events += "scoped" }
        error("body fails")
      }
    }
    // Only the scoped action has run so far: `using` ended its own lifetime when the body failed,
    // but the parent, and with it the child, is still alive.
    assertEquals(listOf("scoped"), events)
    parent.terminate()
    assertTrue(child.isTerminated)
    // Ending the parent runs the child's action after the scoped one.
    assertEquals(listOf("scoped", "child"), events)
  }

  @Test
  fun `a nested lifetime that ends first detaches from its parent`() {
    val parent = LifetimeSource()
    var runs = 0
    val child = parent.nested()
    child.add { runs++ }
    child.terminate()
    parent.terminate()
    // This second terminate of the child, which had already detached, runs nothing, so runs stays
    // at 1.
    child.terminate()
    assertEquals(1, runs)
  }

  @Test
  fun `an intersection ends with either parent`() {
    val a = LifetimeSource()
    val b = LifetimeSource()
    val both = a.intersect(b)
    b.terminate()
    assertTrue(both.isTerminated)
    // Ending b ends the intersection but leaves the other parent, a, alive.
    assertFalse(a.isTerminated)
  }

  @Test
  fun `actions run latest first, a failing one does not stop the rest, and late adds run at once unless only if alive`() {
    val source = LifetimeSource()
    val events = mutableListOf<Int>()
    source.add { events += 1 }
    source.add { error("fails") }
    source.add { events += 3 }
    source.terminate()
    // Actions run from the latest added: 3, then the failing one, whose error does not escape
    // terminate, then 1.
    assertEquals(listOf(3, 1), events)
    source.add { events += 4 }
    source.addIfAlive { events += 5 }
    // Once terminated, `add` runs 4 at once, while `addIfAlive` drops 5.
    assertEquals(listOf(3, 1, 4), events)
  }

  @Test
  fun `the eternal lifetime never runs its actions and nests nothing on itself`() {
    var ran = false
    Lifetime.Eternal.add { ran = true }
    val child = Lifetime.Eternal.nested()
    assertFalse(child.isTerminated)
    assertFalse(ran)
    assertTrue(Lifetime.Eternal.isEternal())
  }
}
