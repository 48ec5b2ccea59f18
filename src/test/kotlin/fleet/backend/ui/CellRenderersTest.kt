/*
 * Feeds three values through a list cell renderer and checks the text read from each rendered
 * component. A label gives its own text. A panel joins the texts of its label and of its colored
 * fragments in order. A panel with only a canvas gives an empty string.
 */
package fleet.backend.ui

import com.intellij.ui.SimpleColoredComponent
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CellRenderersTest {
  @Test
  fun `rendered labels, panels and colored text become presentable texts`() {
    val renderer = ListCellRenderer<String> { _: JList<out String>?, value: String, _: Int, _: Boolean, _: Boolean ->
      when (value) {
        "label" -> JLabel("plain")
        "panel" -> JPanel().apply {
          add(JLabel("name"))
          add(SimpleColoredComponent().apply { append(" in "); append("file.kt") })
        }
        else -> JPanel().apply { add(java.awt.Canvas()) }
      } as Component
    }
    val presentations = itemsWithCellRendererToPresentations(listOf("label", "panel", "other"), renderer)
    // The label's name and the fragments " in " and "file.kt" are joined with no separator of
    // their own.
    assertEquals(listOf("plain", "name in file.kt", ""), presentations.map { it.presentableText })
  }
}
