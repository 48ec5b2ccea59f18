/*
 * Checks OpenMap, whose entries are keyed by typed Key objects of one domain: building, update,
 * merging with + where the right side wins, and the view adapter that dissoc and assoc give over a
 * base map.
 */
package fleet.util.openmap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class OpenMapTest {
  private interface Domain
  private object Name : Key<String, Domain>
  private object Size : Key<Int, Domain>

  @Test
  fun `maps are built, updated and merged with the later value winning`() {
    val map = OpenMap<Domain> { this[Name] = "a" }
    val updated = map.update { this[Size] = 1 }
    assertEquals("a", updated[Name])
    /**
     * The update gave a new map and left the original without Size.
     */
    assertNull(map[Size])
    val merged = updated + Name.assoc("b")
    assertEquals("b", merged[Name])
    assertEquals(1, merged[Size])
    /**
     * Merging with an empty map gives back the same instance.
     */
    assertSame(updated, updated + BoundedOpenMap.empty())
  }

  @Test
  fun `a view adapter hides dissociated keys and shows associated ones over the base`() {
    val base: OpenMapView<Domain> = OpenMap<Domain> {
      this[Name] = "a"
      this[Size] = 1
    }
    // The dissoc hides Name and the assoc replaces Size, each on top of the base.
    val view = base.dissoc(Name).assoc(Size, 2)
    assertNull(view[Name])
    assertEquals(2, view[Size])
    assertEquals("c", view.assoc(Name, "c")[Name])
    // The base itself is unchanged by the view.
    assertEquals("a", base[Name])
  }
}
