/*
 * Checks BackendCompletionApi and BackendSnippets against a test workspace: items offered for a
 * typed prefix, insertion at one or several carets, dropped sessions, out-of-range positions,
 * statement completion and snippet variable resolution. open creates a fresh project on each call,
 * writes the text to a.txt in its only content root, and broadcasts a DocumentOpened at timestamp
 * 1 so the workspace knows the document. Expected edits are built by change as whole-text
 * replacements, normalised so they compare with the operations the API returns.
 */
package fleet.backend.codeinsight

import fleet.backend.project.TestProjects
import andel.operation.Op
import andel.operation.Operation
import andel.operation.normalizeHard
import andel.text.TextRange
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileDescriptor
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.fs.fileAddress
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.snippets.SnippetsApi
import fleet.rpc.core.AssumptionsViolatedException
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BackendCompletionApiTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun application() {
      // The application is set up once for the whole class. The workspace below is a field, so
      // each new test instance gets its own.
      TestProjects.application()
    }
  }

  private val ws = TestProjects.workspace()

  /** Opens [text] as a file of a new project, and as a document of the workspace. */
  private fun open(text: String): FileDescriptor.Document {
    val project = ws.openProject(ProjectRootId(UID.random())) {}.ijProject
    // single() requires the new project to have exactly one content root.
    val root = ProjectRootManager.getInstance(project).contentRoots.single()
    val path = Paths.get(root.path).resolve("a.txt")
    Files.writeString(path, text)
    // The refresh makes the virtual file system see the file just written. Both !! fail the test
    // if the file or its address cannot be found.
    val address = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!.fileAddress()!!
    val id = UID.random()
    // The document starts at timestamp 1, and the insertion results below report that timestamp
    // back.
    val document = CodeInsightDocument(CodeInsightDocumentId(id), DocumentLocation(address), null, text, 1, null)
    ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentOpened(document)), UID.random()))
    return FileDescriptor.Document(id)
  }

  /**
   * Flattens every chunk of the response's item flow and casts each item to Basic. Any other kind
   * of item fails with a cast exception.
   */
  private suspend fun BackendCompletionApi.items(file: FileDescriptor.Document, offset: Int): List<CompletionItem.Basic> =
    getCompletionItems(SourcePosition(file, offset.toLong()), false)!!.completionItems.toList().flatMap { it.items }.map { it as CompletionItem.Basic }

  /**
   * Both sides go through normalizeHard, so an expected whole-text Replace is compared in the same
   * form as the API's operation.
   */
  private fun change(before: String, after: String) = normalizeHard(Operation(Op.Replace(before, after)))

  @Test
  fun `completion offers the declared names and keywords with the typed prefix, and inserting one replaces the prefix`() = runBlocking {
    val text = "val foobar = 1\nval x = fo"
    val file = open(text)
    val api = BackendCompletionApi(ws)
    val response = api.getCompletionItems(SourcePosition(file, text.length.toLong()), false)!!
    // The text is 25 characters long, and the replacement starts at 23, where "fo" begins. Both
    // the declared name "foobar" and the keyword "for" carry a prefix length of 2.
    assertEquals(text.length - 2L, response.replacementOffset.offset)
    val items = response.completionItems.toList().flatMap { it.items }.map { it as CompletionItem.Basic }
    assertEquals(listOf("foobar", "for"), items.map { it.lookupStrings.single() })
    assertEquals(listOf(2, 2), items.map { it.prefixLength })

    // The offsets are 23, 25 and 25: the prefix runs from 23 to the caret at 25, and nothing
    // follows it.
    val result = api.handleInsert(items[0].uid, file, InsertionOffsets(text.length - 2L, text.length.toLong(), text.length.toLong()), emptyList(), '\n')
    assertEquals(change(text, "val foobar = 1\nval x = foobar"), result.operation)
    // Inserting "foobar" over "fo" adds 4 characters, so the caret ends at 25 + 4 = 29.
    assertEquals(listOf(text.length + 4L), result.caretOffsets)
    assertEquals(1, result.timestamp)
  }

  @Test
  fun `an item is inserted at every caret, the identifier after a caret replaced too, and each caret is reported`() = runBlocking {
    val text = "val foobar = 1\nfo\nfox"
    val file = open(text)
    val api = BackendCompletionApi(ws)
    val foobar = api.items(file, 17).single { "foobar" in it.lookupStrings }
    val main = InsertionOffsets(15, 17, 17)
    // On the third line "fox" runs from 18 to 21. The prefix "fo" is 18..20, and the trailing "x"
    // up to 21 is replaced too, so the result is "foobar", not "foobarx".
    val other = InsertionOffsets(18, 20, 21)
    val result = api.handleInsert(foobar.uid, file, main, listOf(other), '\t')
    assertEquals(change(text, "val foobar = 1\nfoobar\nfoobar"), result.operation)
    // The first "foobar" spans 15..21, so its caret is at 21. The third line then starts at 22 and
    // its "foobar" ends at 28.
    assertEquals(listOf(21L, 28L), result.caretOffsets)
  }

  @Test
  fun `a dropped session's items can no longer be inserted, and a position outside the document is refused`() = runBlocking<Unit> {
    val text = "val foobar = 1\nfo"
    val file = open(text)
    val api = BackendCompletionApi(ws)
    val response = api.getCompletionItems(SourcePosition(file, text.length.toLong()), false)!!
    val item = response.completionItems.toList().flatMap { it.items }.map { it as CompletionItem.Basic }.first()
    // Dropping the session makes its items' uids unknown, so inserting one afterwards is refused.
    api.cleanup(response.sessionId)
    val offsets = InsertionOffsets(15, 17, 17)
    assertThrows<AssumptionsViolatedException> { runBlocking { api.handleInsert(item.uid, file, offsets, emptyList(), '\n') } }
    // An offset equal to the text length is accepted, as the first test shows. One past it is
    // refused.
    assertThrows<AssumptionsViolatedException> { runBlocking { api.getCompletionItems(SourcePosition(file, text.length + 1L), false) } }
  }

  @Test
  fun `completing a statement in a language without smart-enter processors leaves the document and the caret`() = runBlocking {
    val text = "val a = 1"
    val file = open(text)
    // The expected result keeps the document's timestamp 1 and the caret at 4, with no edit.
    assertEquals(InsertionResult(1, null, listOf(4L), null), BackendCompletionApi(ws).completeStatement(SourcePosition(file, 4)))
  }

  @Test
  fun `a snippet's variables resolve into its segments`() = runBlocking {
    val text = "val a = b\n"
    val file = open(text)
    // COPY reads NAME. NAME resolves to its segment's text "name" rather than to the literal, and
    // COPY copies it.
    val expressions = listOf(SnippetsApi.VariableExpression("NAME", "\"ignored\""), SnippetsApi.VariableExpression("COPY", "NAME"))
    val session = BackendSnippets(ws).createResolveSession(SnippetsApi.ResolveSessionRequest(file, expressions, false))!!
    // The NAME segment covers the "a" at 4..5 and the COPY segment covers the "b" at 8..9. Their
    // ids are 1 and 2.
    val segments = listOf(SnippetsApi.SegmentVariable("NAME", 1, TextRange(4, 5), "name"), SnippetsApi.SegmentVariable("COPY", 2, TextRange(8, 9), ""))
    val snippetId = UID.random()
    val request = SnippetsApi.ResolveRequest(snippetId, SourceLocation(file, TextRange(0, 9)), SnippetsApi.AffectedScope.All, segments)
    val response = (session.resolve(request) as RpcResult.Success).value
    // The response carries the document timestamp 1, the edit of both segments and the snippet id
    // sent in the request.
    assertEquals(SnippetsApi.ResolveResponse(1, change(text, "val name = name\n"), snippetId), response)
  }

  @Test
  fun `only the variables that read the changed placeholder are recomputed, and expressions that read each other in a cycle are refused`() = runBlocking {
    val text = "val a = b\n"
    val file = open(text)
    val snippets = BackendSnippets(ws)
    val reading = listOf(SnippetsApi.VariableExpression("A", "upper(B)"), SnippetsApi.VariableExpression("B", "\"b\""))
    val session = snippets.createResolveSession(SnippetsApi.ResolveSessionRequest(file, reading, false))!!
    val segments = listOf(SnippetsApi.SegmentVariable("A", 1, TextRange(4, 5), "fromB"), SnippetsApi.SegmentVariable("B", 2, TextRange(8, 9), "c"))
    // Particular(2) marks segment 2, the B placeholder, as the one changed. Only A, which reads B,
    // is recomputed.
    val request = SnippetsApi.ResolveRequest(UID.random(), SourceLocation(file, TextRange(0, 9)), SnippetsApi.AffectedScope.Particular(2), segments)
    // no macro "upper" is registered, so A falls back to its segment's default value; B, the one changed, stays
    assertEquals(change(text, "val fromB = b\n"), (session.resolve(request) as RpcResult.Success).value.operation)

    val cycle = listOf(SnippetsApi.VariableExpression("A", "upper(B)"), SnippetsApi.VariableExpression("B", "lower(A)"))
    // A reads B and B reads A, so no session is created and the result is null.
    assertEquals(null, snippets.createResolveSession(SnippetsApi.ResolveSessionRequest(file, cycle, false)))
  }
}
