/*
 * Checks that FleetEditor.collectDocumentChangesAndTemplate turns a live template started inside
 * its block into a PlacementSnippet whose segments, range and variables follow the template, and
 * that the document is empty again afterwards. The application is set up once for the class
 * through BackendCompletionApiTest.
 */
package fleet.backend

import andel.text.TextRange
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.Disposer
import fleet.backend.codeinsight.BackendCompletionApiTest
import fleet.protocol.code.completion.VariableInformation
import fleet.protocol.code.snippets.PlacementSnippet
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class FleetEditorTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun application() = BackendCompletionApiTest.application()
  }

  @Test
  fun `a live template started while changes are collected is captured as a placed snippet with its segments`() {
    val project = ProjectManagerEx.getInstanceEx().openProject(Files.createTempDirectory("editor"))!!
    val document = EditorFactory.getInstance().createDocument("")
    val editor = FleetEditor.create(project, document, null, Disposer.newCheckedDisposable())
    // NAME defaults to "x" and is always stopped at, VALUE defaults to "0" and is not, and END
    // marks where the caret ends up.
    val template = TemplateImpl("v", "val \$NAME\$ = \$VALUE\$\$END\$", "plain").apply {
      addVariable("NAME", "", "\"x\"", true)
      addVariable("VALUE", "", "0", false)
    }
    val result = editor.collectDocumentChangesAndTemplate {
      document.insertString(0, "val x = 0")
      // In "val x = 0", offsets 4 to 5 cover x, 8 to 9 cover 0, and 9 to 9 is the empty END
      // position after the text.
      val segments = listOf(4 to 5, 8 to 9, 9 to 9).map { (start, end) -> document.createRangeMarker(start, end) }
      val state = TemplateState(project, editor, template, document.createRangeMarker(0, 9), segments)
      // Publishing on TEMPLATE_STARTED_TOPIC announces the hand-built TemplateState as if
      // TemplateManager had started it, which is how the editor learns of the template.
      project.messageBus.syncPublisher(TemplateManager.TEMPLATE_STARTED_TOPIC).templateStarted(state)
    }
    // Variables are numbered in template order from 1, END is numbered 0, and each segment below
    // refers to its variable by that number.
    val variables = listOf(VariableInformation(1, "NAME", "x", "", emptyList(), true),
                           VariableInformation(2, "VALUE", "0", "", emptyList(), false),
                           VariableInformation(0, "END", "", "", emptyList(), true))
    val segments = listOf(PlacementSnippet.Segment(1, TextRange(4, 5)), PlacementSnippet.Segment(2, TextRange(8, 9)),
                          PlacementSnippet.Segment(0, TextRange(9, 9)))
    assertEquals(PlacementSnippet(segments, TextRange(0, 9), variables, 1, false), result.capturedSnippet)
    // The inserted text does not stay: after collection the document is back to empty.
    assertEquals("", document.text)
  }
}
