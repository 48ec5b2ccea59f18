/*
 * Checks BackendDaemonApi on a workspace holding one a.kt document: the status flow, semantic and
 * warning highlights, code vision entries from a registered provider, identifier highlighting,
 * quick fixes, and analysing again after an edit. open writes the file, opens a project whose
 * first module gets dir as a content root, then broadcasts DocumentOpened at timestamp 1 from the
 * client id. change broadcasts later edits at a given timestamp. UsagesOfMain is the provider that
 * the code vision test registers by class name.
 */
package fleet.backend.codeinsight

import fleet.backend.project.TestProjects
import andel.operation.Op
import andel.operation.Operation
import andel.text.TextRange
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootModificationUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import fleet.api.FileDescriptor
import fleet.api.ProjectRootId
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.fs.fileAddress
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonApi.CodeVisionElementData.UsagesCountCodeVisionElementData
import fleet.protocol.code.daemon.DaemonApi.Highlight
import fleet.protocol.code.daemon.DaemonApi.IdentifierHighlightKind
import fleet.protocol.code.daemon.DaemonStatus
import fleet.util.UID
import host.plain.PlainIdentifier
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BackendDaemonApiTest {
  companion object {
    /**
     * TEXT has a keyword, a declared x, the number 1, an undeclared y and a line comment, and the
     * highlight tests look for each of them.
     */
    private const val TEXT = "fun main() {\n  val x = 1\n  return x + y // sum\n}\n"

    @JvmStatic
    @BeforeAll
    fun application() {
      TestProjects.application()
    }
  }

  @TempDir
  lateinit var dir: Path

  /**
   * Every transaction in these tests is sent from this client id.
   */
  private val client = UID.random()
  private val ws = TestProjects.workspace()
  private val documentId = UID.random()
  private val document = FileDescriptor.Document(documentId)

  // as configureWSServices makes it
  private val api: DaemonApi = BackendDaemonApi(ws)

  /** Opens [text] as a.kt of a project whose content root is [dir], through the workspace's broadcast. */
  private fun open(text: String = TEXT) {
    Files.writeString(dir.resolve("a.kt"), text)
    val root = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir)!!
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("a.kt"))!!
    // The block receives the new project. It adds dir as a content entry of the project's first
    // module, so a.kt belongs to the project.
    ws.openProject(ProjectRootId(UID.random())) { project ->
      ModuleRootModificationUtil.updateModel(ModuleManager.getInstance(project).modules.first()) { it.addContentEntry(root) }
    }
    val opened = CodeInsightDocument(CodeInsightDocumentId(documentId), DocumentLocation(file.fileAddress()!!), null, text, 1, null)
    ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentOpened(opened)), client))
  }

  /**
   * The tests pass 2, the timestamp after the 1 the document was opened with.
   */
  private fun change(timestamp: Long, operation: Operation) =
    ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentChanged(CodeInsightDocumentId(documentId), timestamp, operation, UID.random())), client))

  /**
   * Gives the range of the first occurrence of [of] at or after [from]. For example, range(TEXT,
   * "fun") is 0..3. A text that is not found gives a range starting at -1.
   */
  private fun range(text: String, of: String, from: Int = 0) = text.indexOf(of, from).let { TextRange(it.toLong(), (it + of.length).toLong()) }

  @Test
  fun `the status flow reports analysing, then up to date with the highlights of the file`() = runBlocking {
    open()
    // take(2) stops collecting after two statuses, so this subscriber leaves. withTimeout fails
    // the test if analysis takes longer than 10 s.
    val statuses = withTimeout(10_000) { api.documentStatus(documentId).take(2).toList() }
    assertEquals(listOf(DaemonStatus.ANALYZING, DaemonStatus.UPDATE), statuses)
    // the subscriber that left is no longer counted
    assertEquals(0, (api as BackendDaemonApi).workingSet.getValue(documentId).subscriberCount.value)

    // The first emission after the status reached up to date holds the finished highlights.
    val highlights = withTimeout(10_000) { api.highlights(documentId).first() }
    assertTrue(Highlight.SemanticHighlight(range(TEXT, "fun"), "DEFAULT_KEYWORD") in highlights, "$highlights")
    assertTrue(Highlight.SemanticHighlight(range(TEXT, "1"), "DEFAULT_NUMBER") in highlights, "$highlights")
    assertTrue(Highlight.SemanticHighlight(range(TEXT, "// sum"), "DEFAULT_LINE_COMMENT") in highlights, "$highlights")
    // y is the only undeclared name, so it is the single Markup.
    assertEquals(listOf(Highlight.Markup(range(TEXT, "y"), "WARNING", "Unresolved name: y")), highlights.filterIsInstance<Highlight.Markup>())
  }

  @Test
  fun `code vision entries of a provider are code vision highlights, not problems`() = runBlocking {
    // The provider is registered by implementation class name before the document is opened, so
    // the analysis that open starts can use it.
    ApplicationManager.getApplication().extensionArea
      .registerExtension("fleet.backend.codeinsight.codeVision.provider", mapOf("implementation" to UsagesOfMain::class.java.name))
    open()
    val highlights = withTimeout(10_000) { api.highlights(documentId).first() }
    // The provider's usage count of 0 appears as code vision info on "main". The warning on y is
    // still the only markup.
    assertEquals(listOf(Highlight.CodeVisionInfo(range(TEXT, "main"), listOf(UsagesCountCodeVisionElementData(0)))),
                 highlights.filterIsInstance<Highlight.CodeVisionInfo>())
    assertEquals(listOf(range(TEXT, "y")), highlights.filterIsInstance<Highlight.Markup>().map { it.range })
  }

  @Test
  fun `identifier highlighting at a caret marks the declaration as a write and the references as reads`() = runBlocking {
    open()
    // The search starts at "return", so this is the x in "return x + y" and not the declaration.
    val reference = range(TEXT, "x", TEXT.indexOf("return"))
    val highlights = api.highlightIdentifiers(SourcePosition(document, reference.start))
    // The read at the caret comes first, followed by the declaration as a write.
    assertEquals(listOf(DaemonApi.IdentifierHighlight(SourceLocation(document, reference), IdentifierHighlightKind.READ),
                        DaemonApi.IdentifierHighlight(SourceLocation(document, range(TEXT, "x")), IdentifierHighlightKind.WRITE)),
                 highlights)
  }

  @Test
  fun `the warning offers the fix that declares the name, and applying it gives the edit to the workspace`() = runBlocking {
    open()
    val position = SourcePosition(document, range(TEXT, "y").start)
    val fixes = api.getIntentions(position)
    assertEquals(listOf(DaemonApi.QuickFix("Declare 'y'", null)), fixes)
    // "main" has no warning, so no fix is offered there.
    assertEquals(emptyList<DaemonApi.QuickFix>(), api.getIntentions(SourcePosition(document, range(TEXT, "main").start)))

    val response = api.applyQuickFix(position, fixes.single(), emptyList())
    // getValue fails the test if the fix did not edit this document.
    val edit = response.diff!!.changedDocuments.getValue(documentId)
    // the workspace owns the text: the backend's document changes only when the workspace applies the edit
    assertEquals(TEXT, ws.documents.getValue(documentId).document.text)
    // The fix's operation is sent back as timestamp 2. Only after that does the document show "val
    // y = 0" above the return.
    change(2, edit.operation)
    assertEquals("fun main() {\n  val x = 1\n  val y = 0\n  return x + y // sum\n}\n", ws.documents.getValue(documentId).document.text)
  }

  @Test
  fun `an edit analyses the document again, and closing it ends the status flow`() = runBlocking {
    open()
    val statuses = mutableListOf<DaemonStatus>()
    var highlightsAfterEdit = emptyList<Highlight>()
    withTimeout(10_000) {
      // distinctUntilChanged drops repeated statuses, so the size of statuses counts transitions.
      api.documentStatus(documentId).distinctUntilChanged().collect { status ->
        statuses.add(status)
        when (statuses.size) {
          // After the first UPDATE, "val y = 2\n" is appended at the end of TEXT. This declares y,
          // so the warning should be gone after the next analysis.
          2 -> change(2, Operation(Op.Retain(TEXT.length.toLong()), Op.Replace("", "val y = 2\n")))
          // On the second UPDATE the highlights are read, and the document is then closed. Closing
          // it ends the status flow, so collect returns before the timeout.
          4 -> {
            highlightsAfterEdit = api.highlights(documentId).first()
            ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentClosed(CodeInsightDocumentId(documentId))), client))
          }
        }
      }
    }
    assertEquals(listOf(DaemonStatus.ANALYZING, DaemonStatus.UPDATE, DaemonStatus.ANALYZING, DaemonStatus.UPDATE), statuses)
    assertEquals(emptyList<Highlight>(), highlightsAfterEdit.filterIsInstance<Highlight.Markup>())
    // Closing the document removes it from the working set.
    assertFalse(documentId in (api as BackendDaemonApi).workingSet)
  }
}

class UsagesOfMain : FleetCodeVisionPass.Provider {
  /**
   * Gives one usage count of 0 for the PlainIdentifier that declares "main", and nothing for any
   * other element.
   */
  override fun collectInterlineInfo(element: PsiElement): Sequence<DaemonApi.CodeVisionElementData> =
    if (element is PlainIdentifier && element.isDeclaration && element.name == "main") sequenceOf(UsagesCountCodeVisionElementData(0)) else emptySequence()
}
