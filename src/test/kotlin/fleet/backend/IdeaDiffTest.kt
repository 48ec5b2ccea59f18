/*
 * Checks collectDocumentChanges. Edits made to documents inside its block come back as one andel
 * Operation per changed document, the documents get their original text back afterwards, and edits
 * that cancel each other out leave no entry. setUp installs a fresh Application and a project "p"
 * before each test.
 */
package fleet.backend

import andel.operation.Op
import andel.operation.Operation
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class IdeaDiffTest {
  private lateinit var project: Project

  @BeforeEach
  fun setUp() {
    ApplicationManager.setApplication(Application())
    project = Project("p", null, null)
  }

  @Test
  fun `collectDocumentChanges returns the diff of an edit and gives the document its text back`() {
    val edited = EditorFactory.getInstance().createDocument("fun main() { val x = 1 }")
    val untouched = EditorFactory.getInstance().createDocument("class A")
    val diff = collectDocumentChanges(project, true) {
      // In "fun main() { val x = 1 }" the x sits at 17..18. Replacing it with "answer" adds 5
      // characters, so the "1" moves from 21 to 26, and that is where "42" goes.
      edited.replaceString(17, 18, "answer")
      edited.replaceString(26, 27, "42")
    }
    // The two edits merge into one Replace of "x = 1" over 17..22, followed by Retain(2) for the
    // trailing " }" (17 + 5 + 2 = 24, the text length). The untouched document gets no entry.
    assertEquals(mapOf(edited to Operation(Op.Retain(17), Op.Replace("x = 1", "answer = 42"), Op.Retain(2))), diff.changedDocuments)
    assertEquals("fun main() { val x = 1 }", edited.text)
    assertEquals("class A", untouched.text)
    assertTrue(diff.files.addedFiles.isEmpty())
  }

  @Test
  fun `an edit that is undone in the block is no change`() {
    val document = EditorFactory.getInstance().createDocument("abc")
    val diff = collectDocumentChanges(project, false) {
      writeAction {
        document.insertString(1, "x")
        // Inserting "x" at 1 and then deleting 1..2 brings back "abc", so the net diff is empty
        // and the document is not listed.
        document.deleteString(1, 2)
      }
    }
    assertTrue(diff.changedDocuments.isEmpty())
  }
}
