/*
 * Tests `Operation`: that `normalizeHard` trims a whole-text replacement to the changed span, that
 * two edits of one text combine with `+`, and that an operation survives a JSON round trip. The
 * `applyTo` helper replays the ops over a string with a cursor. It checks that each Replace's
 * delete text matches the text at the cursor.
 */
package andel.operation

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OperationTest {
  // Walks the steps as the backend's document change applier does.
  private fun Operation.applyTo(text: String): String {
    val result = StringBuilder(text)
    var i = 0
    for (op in ops) {
      when (op) {
        is Op.Retain -> i += op.len.toInt()
        is Op.Replace -> {
          assertEquals(op.delete, result.substring(i, i + op.delete.length))
          result.replace(i, i + op.delete.length, op.insert)
          i += op.insert.length
        }
      }
    }
    // The ops must end exactly at the end of the result, so ops that cover too little or too much
    // of the text fail here.
    assertEquals(result.length, i)
    return result.toString()
  }

  @Test
  fun `a whole-text replacement normalizes to the changed part`() {
    val old = "val foo = foo + 1"
    val new = "val bar = foo + 1"
    val operation = normalizeHard(Operation.replaceAt(0L, old, new, old.length))
    // Trace of the 17 characters: "val " gives Retain(4), then "foo" becomes "bar", then " = foo +
    // 1" gives Retain(10).
    assertEquals(listOf(Op.Retain(4), Op.Replace("foo", "bar"), Op.Retain(10)), operation.ops)
    assertEquals(new, operation.applyTo(old))
    // An empty-for-empty Replace is dropped, and the retains on either side merge: 1 + 2 gives
    // Retain(3).
    assertEquals(listOf(Op.Retain(3)), normalizeHard(Operation(Op.Retain(1), Op.Replace("", ""), Op.Retain(2))).ops)
  }

  @Test
  fun `edits of one text combine in either order`() {
    val text = "hello world"
    val first = Operation.replaceAt(0L, "hello", "howdy", text.length)
    val second = Operation.replaceAt(6L, "world", "there", text.length)
    assertEquals("howdy there", (first + second).applyTo(text))
    assertEquals(first + second, second + first)
    // The span from 4 to 7 overlaps the 0 to 5 span that `first` replaces, so combining them must
    // throw.
    assertThrows<IllegalArgumentException> { first + Operation.replaceAt(4L, "o w", "", text.length) }
  }

  @Test
  fun `an operation round-trips through JSON`() {
    val operation = Operation(Op.Retain(2), Op.Replace("a", "b"))
    assertEquals(operation, Json.decodeFromString<Operation>(Json.encodeToString(Operation.serializer(), operation)))
  }
}
