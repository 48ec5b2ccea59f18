/*
 * Checks parseJsonConfig and FleetConfig on lenient JSON with comments and trailing commas, and
 * that FleetConfigWriter output parses back. The typed lookups byKey, fitInto and children convert
 * values to the requested type and give null when a value does not fit. visit walks the leaves
 * with their key paths in document order.
 */
package fleet.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FleetConfigTest {
  /**
   * Target class for fitInto and children; its properties are filled from the matching JSON keys.
   */
  class Editor {
    var fontSize: Int = 0
    var font: String? = null
  }

  /**
   * The !! assumes the text parses, since parseJsonConfig gives null for text that is not JSON.
   */
  private fun parse(text: String) = FleetConfig(parseJsonConfig(text)!!)

  @Test
  fun `reads a config with comments and trailing commas`() {
    val config = parse(
      """
      {
        // the editor
        "editor": { "fontSize": 13, "font": "Mono", },
        /* plugins */
        "plugins": ["a", "b",],
        "theme": "dark",
      }
      """
    )
    assertEquals("dark", config.byKey<String>("theme"))
    // A lookup with the wrong type gives null rather than an error.
    assertNull(config.byKey<Int>("theme"))
    assertEquals(listOf("a", "b"), config.byKey<List<String>>("plugins"))
    assertEquals(13, config.byKey<FleetConfig>("editor")!!.byKey<Int>("fontSize"))
    assertEquals("Mono", config.children<Editor>().single().value.font)

    val leaves = mutableListOf<Pair<List<String>, Any?>>()
    // Nested objects are flattened into leaf paths, while a list counts as a single leaf.
    config.visit<Any> { path, value -> leaves += path to value }
    assertEquals(listOf(listOf("editor", "fontSize") to 13, listOf("editor", "font") to "Mono",
                        listOf("plugins") to listOf("a", "b"), listOf("theme") to "dark"), leaves)
  }

  @Test
  fun `text that is no JSON and a config that does not fit give null`() {
    assertNull(parseJsonConfig("{ \"a\": }"))
    // The string "big" cannot fill the Int property fontSize, so fitting gives null.
    assertNull(parse("""{ "fontSize": "big" }""").fitInto(Editor::class.java))
  }

  @Test
  fun `written sections and values read back, null values left out`() {
    val written = FleetConfigWriter.instance().apply {
      set("theme", "dark")
      // Two sections with the same name end up as one editor object holding both values.
      section("editor") { set("fontSize", 13) }
      section("editor") { set("font", "Mono") }
    }.result
    val config = parse(written)
    assertEquals("dark", config.byKey<String>("theme"))
    val editor = config.byKey<FleetConfig>("editor")!!.fitInto(Editor::class.java)!!
    assertEquals(13 to "Mono", editor.fontSize to editor.font)

    // writeToJson leaves out the null-valued b, so only a remains as a child.
    assertEquals(listOf("a"), parse(FleetConfigWriter.writeToJson(mapOf("a" to 1, "b" to null))).children.map { it.key })
  }
}
