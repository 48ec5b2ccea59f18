/*
 * Checks formatting, extract variable, parameter info and documentation on a two-file project.
 * a.txt declares ask with a comment above it, and b.txt calls it on badly indented lines with
 * trailing spaces. Edits from the APIs are applied through CodeInsightProject.applied, so each
 * expected text is the workspace's document after the change.
 */
package fleet.backend.codeinsight

import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.api.RpcResult
import fleet.api.codeinsight.GlobalDiff
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Formatting, extract variable, parameter info and documentation on a project of two files. */
class EditingTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Lazy because JUnit injects dir after the instance is built.
   */
  private val project by lazy {
    CodeInsightProject(dir, mapOf("a.txt" to "// How sure we are\nfun ask(question, hint) {\n}\n",
                                  "b.txt" to "fun check() {   \nask(42, 42)\n  }\n"))
  }

  @Test
  fun `formatting indents each line by its brace depth and trims trailing spaces`() = runBlocking {
    val id = project.ids.getValue("b.txt")
    // The single range spans all of b.txt, from 0 to its length.
    val change = BackendFormatterApi(project.ws).formatDocument(FileDescriptor.Document(id), listOf(TextRange(0, project.files.getValue("b.txt").length.toLong())))!!
    // Of the diff's five maps, only the changed documents are filled, holding b.txt's change.
    val texts = project.applied(GlobalDiff(emptyMap(), emptyMap(), emptyMap(), emptyMap(), mapOf(id to change)))
    // The spaces after "{" are trimmed, "ask" at depth 1 gets four spaces, and "}" at depth 0 gets
    // none.
    assertEquals("fun check() {\n    ask(42, 42)\n}\n", texts["b.txt"])
  }

  @Test
  fun `extract variable puts the selected expression above its line, replacing one or all occurrences`() = runBlocking {
    val api = BackendExtractApi(project.ws)
    // The position is on the first 42, and the first element of the pair lists the extract types
    // available there.
    assertEquals(listOf("variable"), api.getAvailableExtractTypes(project.at("b.txt", "42")).first)
    val expression = (api.getExpressions(project.range("b.txt", "42"), "variable") as RpcResult.Success).value.single()
    val (targets, occurrences) = api.getTargetsAndOccurrences(expression, "variable")
    // Both 42 literals in the call count as occurrences.
    assertEquals(2, occurrences.size)
    val choices = api.applyExtract(expression, "variable", targets.single())
    assertEquals(setOf("Replace this occurrence only", "Replace all 2 occurrences"), choices.keys)
    // "val value = 42" goes above the call's line and both literals become value. The spaces after
    // "{" remain, so extracting does not reformat.
    assertEquals("fun check() {   \nval value = 42\nask(value, value)\n  }\n", project.applied(choices.getValue("Replace all 2 occurrences").diff!!)["b.txt"])
  }

  @Test
  fun `parameter info at a call shows the function's parameters with the current one highlighted`() = runBlocking {
    // Occurrence 1 is the second 42, the argument for hint.
    val position = project.at("b.txt", "42", occurrence = 1)
    val info = BackendParameterInfoApi(project.ws).getParameterInfo(position).single()
    assertEquals("question, hint", info.text)
    // In "question, hint" the second parameter, hint, spans 10..14.
    assertEquals(TextRange(10, 14), info.highlightRange)
  }

  @Test
  fun `documentation is the comment right above the declaration`() = runBlocking {
    // The position on the call of ask in b.txt leads to the declaration in a.txt. Its
    // documentation is the comment text without the "// ".
    assertEquals("How sure we are", BackendDocumentationApi(project.ws).getDocumentation(project.at("b.txt", "ask")))
  }
}
