package fleet.backend.codeinsight

import andel.text.TextRange
import fleet.backend.codeinsight.symbols.BackendFindSymbolsApi
import fleet.protocol.code.symbols.FoundSymbolsDelta
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Workspace symbols and element info on a project of two files of the stand-in language, opened in the workspace. */
class SymbolsAndElementInfoTest {
  @TempDir
  lateinit var dir: Path

  private val project by lazy {
    CodeInsightProject(dir, mapOf("a.txt" to "class Answer\nval answer = Answer()\n", "b.txt" to "fun ask(question) {\n  answer\n}\n"))
  }

  @Test
  fun `symbols of the project and of a document match the query`() = runBlocking {
    val api = BackendFindSymbolsApi(project.ws)
    val found = api.findSymbols("ans", false, false, 10).toList().flatten().filterIsInstance<FoundSymbolsDelta.ToAdd>()
    assertEquals(setOf("Answer", "answer"), found.map { it.symbol.name }.toSet())
    assertEquals(listOf("ask"), api.findSymbolsInDocument(project.ids.getValue("b.txt"), "A", false).map { it.name })
  }

  @Test
  fun `element info gives the declared kind and name of the name at the caret`() = runBlocking {
    val reference = project.at("b.txt", "answer")
    val types = BackendElementInfoApi(project.ws).getExpressionTypes(project.range("b.txt", "answer")).toList()
    assertEquals(listOf("val answer"), types.map { it.typePresentation })
    assertEquals(TextRange(reference.offset, reference.offset + 6), types.single().range)
  }
}
