/*
 * Checks workspace symbol search and element info on a two-file project: a.txt declares class
 * Answer and val answer, and b.txt declares fun ask and refers to answer. The third test drives
 * BackendFindSymbolsApi.FilteringState directly, after registering an equality provider, to check
 * how repeated symbols are dropped and how replaced symbols give up their ids.
 */
package fleet.backend.codeinsight

import andel.text.TextRange
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import fleet.backend.codeinsight.symbols.BackendFindSymbolsApi
import fleet.backend.codeinsight.symbols.BackendWorkspaceSymbol
import fleet.backend.codeinsight.symbols.BackendWorkspaceSymbolEqualityProvider
import fleet.protocol.code.symbols.WorkspaceSymbol
import host.plain.PlainTokensDeclarations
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
    // findSymbols emits lists of deltas; these are flattened and only additions are kept. "ans"
    // matches both "Answer" and "answer", so this search ignores case here.
    val found = api.findSymbols("ans", false, false, 10).toList().flatten().filterIsInstance<FoundSymbolsDelta.ToAdd>()
    assertEquals(setOf("Answer", "answer"), found.map { it.symbol.name }.toSet())
    // Only "ask" is expected because b.txt declares nothing else; answer appears there only as a
    // reference.
    assertEquals(listOf("ask"), api.findSymbolsInDocument(project.ids.getValue("b.txt"), "A", false).map { it.name })
  }

  @Test
  fun `element info gives the declared kind and name of the name at the caret`() = runBlocking {
    val reference = project.at("b.txt", "answer")
    // The reported type is the declaration's kind and name, and its range covers the 6 characters
    // of "answer" starting at the reference's offset.
    val types = BackendElementInfoApi(project.ws).getExpressionTypes(project.range("b.txt", "answer")).toList()
    assertEquals(listOf("val answer"), types.map { it.typePresentation })
    assertEquals(TextRange(reference.offset, reference.offset + 6), types.single().range)
  }

  @Test
  fun `a declaration found twice is listed once, a symbol that replaces others removes their ids before it is added under a new id`() = runBlocking {
    val area = ApplicationManager.getApplication().extensionArea
    // The guard keeps the provider registered only once when the test runs again in the same
    // application.
    if (BackendWorkspaceSymbolEqualityProvider.EP_NAME.extensionList.none { it is ReplacingProvider }) {
      area.registerExtension(BackendWorkspaceSymbolEqualityProvider.EP_NAME.name, mapOf("implementation" to ReplacingProvider::class.java.name))
    }
    val api = BackendFindSymbolsApi(project.ws)
    // Declarations are read under a read action, as the IntelliJ platform requires for project
    // data.
    val declarations = readAction { PlainTokensDeclarations.files(project.ws.projects.values.single().ijProject).flatMap { PlainTokensDeclarations.declarations(it) }.toList() }
    // Sorting by name puts "Answer" before "answer" (upper case sorts first), so the destructuring
    // yields the class first.
    val (answerClass, answer) = api.toBackendWorkspaceSymbols(declarations.filter { it.name == "Answer" || it.name == "answer" }.sortedBy { it.name })
    // From an empty state whose next id is 0, the class gets id 0 and answer gets id 1, and the
    // second copy of the class adds nothing.
    val state = BackendFindSymbolsApi.FilteringState(emptyList(), emptyList(), emptyList(), 0).mutate(listOf(answerClass, answer, answerClass))
    assertEquals(listOf(FoundSymbolsDelta.ToAdd(0, answerClass.workspaceSymbol), FoundSymbolsDelta.ToAdd(1, answer.workspaceSymbol)), state.deltaCommandsToIssue)

    val replacement = BackendWorkspaceSymbol(WorkspaceSymbol("replacement", null), answer.symbol)
    // The provider asks for every earlier symbol to be replaced, so ids 0 and 1 are removed in one
    // delta and the replacement takes the next id, 2.
    val next = state.mutate(listOf(replacement))
    assertEquals(listOf(FoundSymbolsDelta.ToRemove(listOf(0, 1)), FoundSymbolsDelta.ToAdd(2, replacement.workspaceSymbol)), next.deltaCommandsToIssue)
    assertEquals(listOf(2), next.foundItemsIds)
  }

  /** Makes a symbol named "replacement" replace every symbol found before it. */
  class ReplacingProvider : BackendWorkspaceSymbolEqualityProvider {
    /**
     * Replace carries every already found symbol paired with its index; any other name gets null.
     */
    override fun compareSymbols(newSymbol: BackendWorkspaceSymbol, alreadyFoundSymbols: List<BackendWorkspaceSymbol>) =
      if (newSymbol.workspaceSymbol.name == "replacement") BackendWorkspaceSymbolEqualityProvider.ComparisonResult.Replace(alreadyFoundSymbols.withIndex().toList())
      else null
  }
}
