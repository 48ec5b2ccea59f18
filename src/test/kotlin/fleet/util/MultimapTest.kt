/*
 * Checks Multimap's rules: a repeated value is kept once per key, elements lists the pairs in
 * insertion order, and removing a key's last value drops the key.
 */
package fleet.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MultimapTest {
  @Test
  fun `values are kept once per key, and a key goes with its last value`() {
    val map = Multimap<String, Int>()
    map.put("a", 1)
    // The 1 is already stored under "a", so only the 2 is added.
    map.putAll("a", listOf(1, 2))
    map.put("b", 3)
    assertEquals(listOf("a" to 1, "a" to 2, "b" to 3), map.elements())
    map.removeValue("b", 3)
    assertFalse(map.containsKey("b"))
    // size counts keys, not values, since "a" still holds both 1 and 2.
    assertEquals(1, map.size())
    // Removing a pair that is no longer present throws IllegalStateException.
    assertThrows<IllegalStateException> { map.removeValue("b", 3) }
  }
}
