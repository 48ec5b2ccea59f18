/*
 * Checks that ranges encoded with `TextRangeSerializer` decode back equal through
 * `TextRange.serializer()`, including an empty range at 0.
 */
package andel.text

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextRangeTest {
  @Test
  fun `a text range round-trips through JSON`() {
    val ranges = listOf(TextRange(3, 8), TextRange(0, 0))
    val json = Json.encodeToString(ListSerializer(TextRangeSerializer), ranges)
    assertEquals(ranges, Json.decodeFromString(ListSerializer(TextRange.serializer()), json))
  }
}
