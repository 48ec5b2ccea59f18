/*
 * Runs the code-insight daemon for workspace documents: status streams, highlight lists,
 * identifier highlights, intentions and quick fixes. documentStatus puts one DocumentStatus per
 * document into workingSet through startHighlighting. That status's job merges document edits,
 * forced restarts and changes in whether anyone subscribes, debounces them, and passes them to a
 * collector that restarts highlighting. Markup changes are published as UPDATE on the status's
 * conflated broadcast channel, and highlights turns each UPDATE into a fresh read of the markup
 * model through toHighlight. runHighlightingProcess computes highlights in a read action and
 * applies them on the UI thread only if the document is unchanged, then records the stamp that
 * documentNotDirty compares against.
 */
package fleet.backend.codeinsight

import andel.text.TextRange
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ProperTextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import fleet.api.FileDescriptor
import fleet.api.SourceLocation
import fleet.api.SourcePosition
import fleet.backend.DialogSaveSession
import fleet.backend.FleetEditor
import fleet.backend.collectDialogOptions
import fleet.backend.invokeAndWait
import fleet.backend.readAction
import fleet.backend.toProtocolDiff
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.backend.workspace.globalFleetConnection
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonStatus
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

internal val logger: KLogger = KLoggers.logger(BackendDaemonApi::class)

/**
 * The analysis of one open document: how many clients follow its status, when it closes, where its statuses are
 * published, and the job that highlights it.
 */
internal class DocumentStatus(
  val subscriberCount: MutableStateFlow<Int>,
  val documentClosed: Deferred<*>,
  val pub: BroadcastChannel<DaemonStatus>,
) {
  // Assigned by startHighlighting after construction and before the lazy job starts; reading it
  // earlier throws UninitializedPropertyAccessException.
  lateinit var highlightingJob: Job
}

/** Tells the subscribers to look again at the highlights whenever the markup of the document changed. */
internal class HighlightingCollector(private val channel: SendChannel<DaemonStatus>) : FlowCollector<Unit> {
  /**
   * Each Unit from the markup flow becomes one UPDATE; send suspends while the channel cannot take
   * it, which holds back the collecting flow.
   */
  override suspend fun emit(value: Unit) {
    channel.send(DaemonStatus.UPDATE)
  }
}

/** The parts of [document] that the client shows; the workspace tells none, so the whole document is highlighted. */
internal fun getVisibleTextRanges(document: Document): List<TextRange>? = null

/**
 * The modification stamp of the document at its last applied highlighting; runHighlightingProcess
 * writes it and documentNotDirty reads it.
 */
private val highlightedStampKey = Key<Long>("fleet.daemon.highlightedStamp")

/**
 * DaemonApi on the documents of the workspace; highlighting of a document runs from its first
 * status subscription on.
 */
class BackendDaemonApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), DaemonApi {
  // One status per document id; computeIfAbsent on the concurrent map runs startHighlighting at
  // most once per id, even for concurrent first callers.
  internal val workingSet: MutableMap<UID, DocumentStatus> = ConcurrentHashMap()

  // Validation comes first, so an unknown document fails before any highlighting job is started.
  override suspend fun documentStatus(documentId: UID): Flow<DaemonStatus> {
    validate(FileDescriptor.Document(documentId))
    // The first caller starts highlighting; later callers share the same status, channel and job.
    val status = workingSet.computeIfAbsent(documentId, ::startHighlighting)
    return flow {
      // Opened inside flow, so each collection gets its own subscription; a conflated broadcast
      // subscription first receives the latest status, if one was sent.
      val subscription = status.pub.openSubscription()
      // Counted only after the subscription exists, so statuses caused by the count change reach
      // this collector.
      countSubscriber(status)
      // onCompletion below runs on normal end, cancellation or failure, with the cause when there
      // is one.
      emitAll(subscription)
    }.onCompletion { cause -> SubscribeToDaemonHandler(status, documentId).invoke(this, cause) }
  }

  // Subscribes through documentStatus, so asking for highlights also starts or keeps highlighting
  // running.
  override suspend fun highlights(documentId: UID): Flow<List<DaemonApi.Highlight>> {
    val statuses = documentStatus(documentId)
    val (docInfo, project) = ws.findDocument(documentId)
    // Statuses other than UPDATE are dropped; each UPDATE yields the whole current list, not a
    // delta.
    return statuses.filter { it == DaemonStatus.UPDATE }.map {
      // Without a project, every update yields an empty list.
      if (project == null) emptyList() else readAction { highlightsOf(docInfo.document, project) }
    }
  }

  override suspend fun highlightIdentifiers(position: SourcePosition): List<DaemonApi.IdentifierHighlight> {
    val documentId = position.documentIdOrFail()
    val (docInfo, project) = ws.findDocument(documentId)
    if (project == null) return emptyList()
    val editor = FleetEditor.create(project, docInfo)
    // The identifier work reads the caret of the editor, so the caret is moved to the requested
    // offset first.
    editor.caretModel.moveToOffset(position.offset.toInt())
    // The cursor is an empty range at the position, e.g. offset 42 gives TextRange(42, 42).
    val cursor = SourceLocation(FileDescriptor.Document(documentId), TextRange(position.offset, position.offset))
    return smartReadActionNoWaiting(project, HighlightIdentifierWork(this, FileDescriptor.Document(documentId), project, docInfo, cursor, editor))
  }

  // Unlike applyQuickFix, no validation; a document without a project has no intentions.
  override suspend fun getIntentions(position: SourcePosition): List<DaemonApi.QuickFix> {
    val (docInfo, project) = ws.findDocument(position.documentIdOrFail())
    if (project == null) return emptyList()
    val editor = FleetEditor.create(project, docInfo)
    return smartReadActionNoWaiting(project, AvailableIntentionsCollector(this, position, project, docInfo, editor)::invoke)
  }

  // The whole fix runs inside one invokeAndWait call; a missing project throws
  // IllegalArgumentException before that.
  override suspend fun applyQuickFix(position: SourcePosition, fix: DaemonApi.QuickFix, dialogs: List<DaemonApi.DialogInfo>): DaemonApi.QuickFixResponse {
    validate(position)
    val (docInfo, project) = ws.findDocument(position.documentIdOrFail())
    requireNotNull(project) { "No project holds the document of $position" }
    val editor = FleetEditor.create(project, docInfo)
    return invokeAndWait {
      val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document) ?: error("no psi for this doc")
      editor.caretModel.moveToOffset(position.offset.toInt())
      // Intentions are collected in a read action and matched by display text; when several share
      // the text, the first in error, inspection, intention order wins.
      val action = ReadAction.compute<HighlightInfo.IntentionActionDescriptor?, Throwable> {
        collectIntentions(editor, psiFile).firstOrNull { it.action.text == fix.text }
      }?.action ?: error("No quick fix '${fix.text}' at $position")
      var session: DialogSaveSession? = null
      // The write-action flag of the fix is passed along; session is a var because it can only be
      // assigned inside the lambda.
      val diff = editor.collectDocumentChanges(action.startInWriteAction()) {
        session = collectDialogOptions(dialogs, InvokeFixAction(action, project, editor, psiFile))
      }
      // At most one hint, the last one of the session; no session means no dialogs.
      DaemonApi.QuickFixResponse(diff.toProtocolDiff(ws), listOfNotNull(session?.lastHint), session?.dialogs.orEmpty())
    }
  }

  internal fun atRange(document: FileDescriptor.Document, range: TextRange): SourceLocation = SourceLocation(document, range)

  /** The fixes and intentions available at the caret of [editor]. */
  internal fun collectIntentions(editor: Editor, psiFile: PsiFile): List<HighlightInfo.IntentionActionDescriptor> =
    ShowIntentionsPass.getActionsToShow(editor, psiFile).let { it.errorFixesToShow + it.inspectionFixesToShow + it.intentionsToShow }

  /** The document was highlighted as it is now. */
  internal fun documentNotDirty(project: Project, document: Document, file: PsiFile): Boolean =
    PsiDocumentManager.getInstance(project).isCommitted(document) && document.getUserData(highlightedStampKey) == document.modificationStamp

  /**
   * Highlights [hintRange] of [psiFile] and puts the result into the document's markup, then calls [completionCallback];
   * false when the document changed meanwhile, so nothing was applied.
   */
  internal fun runHighlightingProcess(psiFile: PsiFile, documentUid: UID, document: Document, editor: FleetEditor, project: Project,
                                      hintRange: ProperTextRange, completionCallback: () -> Unit): Boolean {
    // Taken before the passes run, so an edit made while they run makes the apply step drop the
    // result.
    val stamp = document.modificationStamp
    val infos = ReadAction.compute<List<HighlightInfo>, Throwable> {
      // Keeps infos overlapping the hint range, ends included: info [10, 20] with hint [20, 30] is
      // kept because 10 <= 30 and 20 <= 20.
      DaemonCodeAnalyzerEx.runMainPasses(psiFile).filter { it.startOffset <= hintRange.endOffset && hintRange.startOffset <= it.endOffset }
    }
    return invokeAndWait {
      // A disposed project or a changed stamp returns false; then no markup, stamp or callback is
      // touched.
      if (project.isDisposed || document.modificationStamp != stamp) return@invokeAndWait false
      // Replaces the highlighters of the hint range in the document markup with the filtered
      // infos.
      UpdateHighlightersUtil.setHighlightersToEditor(project, document, hintRange.startOffset, hintRange.endOffset, infos)
      // Extension passes run after the main highlighters are set, each collecting and then
      // applying in the same UI-thread call.
      FleetHighlightingPassFactory.EP_NAME.extensionList.mapNotNull { it.createHighlightingPass(psiFile, document) }.forEach { pass ->
        pass.doCollectInformation()
        pass.doApplyInformationToEditor()
      }
      logger.trace { "Document@$documentUid: ${infos.size} highlights applied" }
      // The stamp captured before the passes, which the check above proved still current.
      document.putUserData(highlightedStampKey, stamp)
      completionCallback()
      true
    }
  }

  /** Starts following the document [documentId]: its highlighting restarts on each change while someone subscribes. */
  @OptIn(FlowPreview::class)
  private fun startHighlighting(documentId: UID): DocumentStatus {
    // The project may be null; the job then runs only the watchdog.
    val (docInfo, project) = ws.findDocument(documentId)
    // The count starts at zero; the status closes with the document's removal signal, and the
    // conflated channel keeps only the latest status.
    val status = DocumentStatus(MutableStateFlow(0), docInfo.documentRemoved, BroadcastChannel(Channel.CONFLATED))
    val connection = globalFleetConnection
    // Created lazily so the lateinit field is set before any code of the job can read it; started
    // just before returning.
    status.highlightingJob = connection.getScope().launch(start = CoroutineStart.LAZY) {
      // The watchdog is a child coroutine and runs even when there is no project.
      launch { watchdogOnSubscription(this, connection, status, documentId) }
      if (project == null) return@launch
      val mainPassesFinished = AtomicBoolean(false)
      // One buffered slot lets a restart request be emitted without waiting for a collector that
      // is busy.
      val forceRestartHighlightingSubject = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
      val id2RemovedId = TreeMap<Long, Long>()
      // The true flag creates the markup model if the document has none yet.
      val markup = DocumentMarkupModel.forDocument(docInfo.document, project, true) as MarkupModelEx
      launch {
        // The publisher is a child of the highlighting job, so it stops when that job is
        // cancelled.
        DocumentStatusPublisher(status.pub, channelFlow { markupModelUpdates(project, markup, this@BackendDaemonApi, documentId, id2RemovedId) }).publish()
      }
      // Emits only when the count crosses zero: counts 0, 1, 2, 1, 0 give false, true, false.
      val subscriptionIsActive = status.subscriberCount.map { it > 0 }.distinctUntilChanged().onEach { SubscriptionIsActiveEmitter(documentId)(it) }
      val changes = changedDocuments().transform { DocumentIdFilterCollector(this, documentId).emit(it) }
      // Edits of this document and forced restarts carry the current "has subscribers" flag, so
      // all three sources emit Booleans; a 50 ms burst of edits ends in one restart.
      merge(subscriptionIsActive, merge(changes, forceRestartHighlightingSubject).map { status.subscriberCount.value > 0 })
        .transform { DocumentStatusFilterCollector(this).emit(it) }
        .debounce(RESTART_DELAY_MS)
        .onEach(DebouncedRestartHighlightingFlow(documentId))
        .collect(HighlightingStatusCollector(project, docInfo, docInfo.document, mainPassesFinished, status.pub, this@BackendDaemonApi, documentId,
                                             forceRestartHighlightingSubject))
    }
    status.highlightingJob.start()
    return status
  }

  /** The workspace ids of the documents as they change. */
  private fun changedDocuments(): Flow<UID> = callbackFlow {
    // The listener lives as long as the flow; awaitClose disposes it when the collector cancels or
    // the channel closes.
    val disposable = Disposer.newDisposable("changes followed by the daemon")
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Edits of documents unknown to the workspace are ignored; trySend fails instead of
        // blocking the event thread when the buffer is full.
        ws.findWsDocumentId(event.document)?.let { trySend(it) }
      }
    }, disposable)
    awaitClose { Disposer.dispose(disposable) }
  }

  // Must be called under a read action; highlighters that toHighlight maps to null are dropped.
  private fun highlightsOf(document: Document, project: Project): List<DaemonApi.Highlight> =
    DocumentMarkupModel.forDocument(document, project, true).allHighlighters.mapNotNull { (it as? RangeHighlighterEx)?.toHighlight() }

  private companion object {
    const val RESTART_DELAY_MS = 50L
  }
}

/** The highlight that a highlighter of the daemon shows: a code vision entry, a problem, or the attributes of a range. */
internal fun RangeHighlighterEx.toHighlight(): DaemonApi.Highlight? {
  // Only highlighters whose tooltip is a HighlightInfo come from the daemon; others yield null.
  val info = errorStripeTooltip as? HighlightInfo ?: return null
  if (!isValid) return null
  val range = TextRange(startOffset.toLong(), endOffset.toLong())
  val attributes = info.forcedTextAttributes
  val key = info.forcedTextAttributesKey
  // The order decides: code vision data first, then a severity above INFORMATION as a problem,
  // then an attributes key; a warning that has a key still becomes Markup.
  return when {
    attributes is FleetCodeVisionPass.AttributesWithData -> DaemonApi.Highlight.CodeVisionInfo(range, attributes.data)
    info.severity > HighlightSeverity.INFORMATION -> DaemonApi.Highlight.Markup(range, info.severity.name, info.description)
    key != null -> DaemonApi.Highlight.SemanticHighlight(range, key.externalName)
    else -> null
  }
}
