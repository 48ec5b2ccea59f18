package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionInitializationContext
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcess
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.CompletionService
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.OffsetMap
import com.intellij.codeInsight.completion.OffsetsInFile
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.codeinsight.completion.FleetCompletionProcess
import fleet.backend.codeinsight.completion.completeStatementInEditor
import fleet.backend.readAction
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.DocumentInfo
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.backend.workspace.globalFleetConnection
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionResponse
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.rpc.core.AssumptionsViolatedException
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Completion in the workspace's documents: each request runs the language's contributors at a caret and keeps the items
 * it offered as a session, until the client inserts one or drops the session.
 */
class BackendCompletionApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), CompletionApi {
  val sessions: MutableMap<UID, CompletionSession> = ConcurrentHashMap()

  override suspend fun getCompletionItems(sourcePosition: SourcePosition, smartCompletion: Boolean): CompletionResponse? {
    val (docInfo, project) = ws.findDocument(documentIdOrFail(sourcePosition))
    if (project == null) return null
    val editor = FleetEditor.create(project, docInfo)
    val marker = readAction { CompletionOffsetRangeMarker(this, sourcePosition, editor)() }
    val response = CompletableDeferred<CompletionResponse>()
    val type = if (smartCompletion) CompletionType.SMART else CompletionType.BASIC
    coroutineScope {
      launch {
        BackendCompletionApiGetCompletionItems(coroutineContext.job, this@BackendCompletionApi, project, response, editor, marker, type,
                                                docInfo, this, globalFleetConnection)
      }.invokeOnCompletion(DisposeRangeMarker(marker))
    }
    return response.await()
  }

  override suspend fun handleInsert(elementId: UID,
                                    fileDescriptor: FileDescriptor,
                                    mainCaretOffset: InsertionOffsets,
                                    auxiliaryCaretOffsets: List<InsertionOffsets>,
                                    completionChar: Char): InsertionResult {
    val (session, element) = sessions.values.firstNotNullOfOrNull(SessionLookup(elementId))
                             ?: throw AssumptionsViolatedException("No completion session offered the element $elementId")
    val (docInfo, project) = ws.findDocument(documentIdOrFail(fileDescriptor))
    if (project == null) throw AssumptionsViolatedException("Document ${docInfo.id} belongs to no project")
    val editor = FleetEditor.create(project, docInfo)
    val insertHandler = InsertHandler<LookupElement> { context, item -> InsertionContext.insertItem(context, item) }
    return runInsertAction(project, fileDescriptor, editor, true, docInfo, mainCaretOffset, auxiliaryCaretOffsets, session, completionChar,
                           insertHandler, element)
           ?: InsertionResult(docInfo.timestamp, null, listOf(mainCaretOffset.selectionEndOffset), null)
  }

  override suspend fun cleanup(sessionId: UID) {
    sessions.remove(sessionId)?.offsetMap?.dispose()
  }

  override suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult {
    validate(sourcePosition)
    val (docInfo, project) = ws.findDocument(documentIdOrFail(sourcePosition))
    if (project == null) throw AssumptionsViolatedException("Document ${docInfo.id} belongs to no project")
    val editor = FleetEditor.create(project, docInfo)
    editor.caretModel.moveToOffset(sourcePosition.offset.toInt())
    return completeStatementInEditor(ws, project, editor) ?: InsertionResult(docInfo.timestamp, null, listOf(sourcePosition.offset), null)
  }

  suspend fun cancelCompletionSession(id: UID) = cleanup(id)

  fun documentDescriptor(docId: UID): FileDescriptor = FileDescriptor.Document(docId)

  /**
   * Commits the document and sets up a completion at the editor's caret: the typed prefix (the identifier's part before
   * the caret) is what an item replaces, up to the identifier's end; the contributors may still move those offsets.
   */
  fun initializeCompletion(project: Project, editor: Editor, type: CompletionType): InitializationContext {
    val document = editor.document
    val file = readAction { CommitAndFindPsiFile(PsiDocumentManager.getInstance(project), document)() }
               ?: throw IllegalStateException("There is no file for the document of the completion")
    val caret = editor.caretModel.offset
    val text = document.charsSequence
    var start = caret
    while (start > 0 && text[start - 1].isIdentifierPart()) start--
    var identifierEnd = caret
    while (identifierEnd < text.length && text[identifierEnd].isIdentifierPart()) identifierEnd++
    val offsetMap = OffsetMap(document)
    offsetMap.addOffset(CompletionInitializationContext.START_OFFSET, start)
    offsetMap.addOffset(CompletionInitializationContext.SELECTION_END_OFFSET, caret)
    offsetMap.addOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET, identifierEnd)
    val initializationContext = CompletionInitializationContext(editor, file, type, offsetMap)
    readAction { CompletionContributor.forLanguage(file.language.id).forEach { it.beforeCompletion(initializationContext) } }
    val process = FleetCompletionProcess(editor, OffsetsInFile(file, offsetMap), offsetMap, false)
    return InitializationContext(file, process, offsetMap, type, document.modificationStamp)
  }

  /** Runs the contributors of the context's file at its caret and hands each item they offer to [sender]. */
  fun performCompletion(context: InitializationContext, sender: FleetCompletionItemsSender) {
    val process = context.process as CompletionProcessEx
    val offset = context.offsetMap.getOffset(CompletionInitializationContext.SELECTION_END_OFFSET)
    val position = context.file.findElementAt(offset) ?: context.file.findElementAt(offset - 1) ?: context.file
    val parameters = CompletionParameters(position, context.file, context.completionType, offset, 1, process.getEditor())
    process.setParameters(parameters)
    CompletionService.getCompletionService().performCompletion(parameters, sender::send)
  }

  /**
   * Marks what each caret's insertion replaces (from the start of its prefix to the end of its identifier) while [block]
   * inserts, and returns where the carets stand after it: the main caret where [block] says, the others after their
   * inserted text. The caller disposes the returned markers.
   */
  fun usingInsertionMarkersPerCaret(document: Document, offsets: List<InsertionOffsets>, block: (List<RangeMarker>) -> RangeMarker): List<RangeMarker> {
    val markers = offsets.map { caret ->
      document.createRangeMarker(caret.startOffset.toInt(), caret.identifierEndOffset.toInt()).apply {
        putUserData(PREFIX_LENGTH, (caret.selectionEndOffset - caret.startOffset).toInt())
      }
    }
    try {
      val mainCaret = block(markers)
      return listOf(mainCaret) + markers.drop(1).map { document.createRangeMarker(it.endOffset, it.endOffset) }
    }
    finally {
      markers.forEach { it.dispose() }
    }
  }

  /**
   * Inserts at each caret's marker through [handle], the main caret (the first marker) last, so that the editor's caret
   * ends where the main insertion put it.
   */
  fun insertWithCaretMarkers(session: CompletionSession,
                             completionChar: Char,
                             file: PsiFile,
                             editor: FleetEditor,
                             markers: List<RangeMarker>,
                             handle: (InsertionContext) -> Unit) {
    for (marker in markers.asReversed()) {
      val offsetMap = OffsetMap(editor.document)
      offsetMap.addOffset(CompletionInitializationContext.START_OFFSET, marker.startOffset)
      offsetMap.addOffset(CompletionInitializationContext.SELECTION_END_OFFSET, marker.startOffset + (marker.getUserData(PREFIX_LENGTH) ?: 0))
      offsetMap.addOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET, marker.endOffset)
      editor.caretModel.moveToOffset(offsetMap.getOffset(CompletionInitializationContext.SELECTION_END_OFFSET))
      try {
        handle(InsertionContext(offsetMap, completionChar, session.elements.values.toTypedArray(), file, editor))
      }
      finally {
        offsetMap.dispose()
      }
    }
  }

  /** A completion set up at a caret; it is stale once the document changed since. */
  class InitializationContext(
    val file: PsiFile,
    val process: CompletionProcess,
    val offsetMap: OffsetMap,
    val completionType: CompletionType,
    private val modificationStamp: Long,
  ) {
    val replacementOffset: Long get() = offsetMap.getOffset(CompletionInitializationContext.START_OFFSET).toLong()

    fun isUpToDate(): Boolean = offsetMap.document.modificationStamp == modificationStamp
  }

  /** What a completion offered: its items by the id the client knows them by. */
  class CompletionSession(
    val file: VirtualFile,
    val process: CompletionProcessEx,
    val offsetMap: OffsetMap,
    val handlers: HashMap<CompletionContributor, CompletionContributorDTO>,
  ) {
    val elements: HashMap<UID, LookupElement> = HashMap()
  }

  companion object {
    val logger: KLogger = KLoggers.logger(BackendCompletionApi::class)

    private val PREFIX_LENGTH = Key.create<Int>("completion prefix length")

    private fun Char.isIdentifierPart() = isLetterOrDigit() || this == '_'
  }
}

/** What a completion session keeps of a contributor that took part in it; nothing in this backend records any yet. */
class CompletionContributorDTO
