/*
 * Tests JSON round-trips for UID, CompressedVectorClock and a DataSerializer, the dominance check
 * between vector clocks, and causeOfType.
 */
package fleet.util

import fleet.util.serialization.DataSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SerializationTest {
  @Test
  fun `UID and CompressedVectorClock round-trip through JSON`() {
    val uid = UID.random()
    // A UID is encoded as a bare JSON string of its text.
    assertEquals("\"$uid\"", Json.encodeToString(UID.serializer(), uid))
    assertEquals(uid, Json.decodeFromString(UID.serializer(), Json.encodeToString(UID.serializer(), uid)))

    // UID accepts any string, so "other" serves as a second node.
    val clock = CompressedVectorClock(mapOf(uid to 3L, UID("other") to 7L))
    val text = Json.encodeToString(CompressedVectorClock.serializer(), clock)
    assertEquals(clock, Json.decodeFromString(CompressedVectorClock.serializer(), text))
  }

  @Test
  fun `a vector clock is super of another when no counter of the other is ahead`() {
    val a = UID("a")
    val b = UID("b")
    val clock = VectorClock(mapOf(a to 2L, b to 5L))
    // super holds when, for each entry of the other clock, this clock's counter is at least as
    // high. For example, 2 is at least 2.
    assertTrue(clock `super` CompressedVectorClock(mapOf(a to 2L)))
    // A node missing from this clock counts as 0, so c at 0 passes, while c at 1 fails below.
    assertTrue(clock `super` CompressedVectorClock(mapOf(b to 0L, UID("c") to 0L)))
    // The other clock's 3 for a is ahead of this clock's 2.
    assertFalse(clock `super` CompressedVectorClock(mapOf(a to 3L)))
    assertFalse(clock `super` CompressedVectorClock(mapOf(UID("c") to 1L)))
  }

  private data class Tagged(val uid: UID)

  /**
   * Maps Tagged to its UID and back, so a Tagged value is written exactly as its UID, "x".
   */
  private object TaggedSerializer : DataSerializer<Tagged, UID>(UID.serializer()) {
    override fun fromData(data: UID) = Tagged(data)
    override fun toData(value: Tagged) = value.uid
  }

  @Test
  fun `a data serializer writes a value as its data`() {
    val tagged = Tagged(UID("x"))
    assertEquals("\"x\"", Json.encodeToString(TaggedSerializer, tagged))
    assertEquals(tagged, Json.decodeFromString(TaggedSerializer, "\"x\""))
  }

  @Test
  fun `causeOfType finds the first matching cause in the chain`() {
    val root = IllegalStateException("root")
    // The chain is RuntimeException, then IllegalArgumentException, then root. causeOfType skips
    // the middle exception and returns root, and it returns null when no cause has the requested
    // type.
    val chain = RuntimeException(IllegalArgumentException(root))
    assertEquals(root, chain.causeOfType(IllegalStateException::class))
    assertEquals(null, chain.causeOfType(ClassCastException::class))
  }
}
