/*
 * FleetEditor is a headless editor over a Document: it has no real view, so logical and visual
 * positions coincide, pixel coordinates collapse to the origin, and folding and soft wraps are
 * empty. It runs edit blocks and returns the document changes they make as an IdeaDiff. While a
 * block runs, a document listener keeps the caret selection on the same text. It can also capture
 * the first live template started in the block as a PlacementSnippet, along with any dialog save
 * session. The companion factories tie the highlighter's document listener and the editor's file
 * registration to a disposable, which is often ended by a coroutine job.
 */
package fleet.backend

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.TemplateManagerListener
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.SoftWrapModel
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.impl.EmptyColorScheme
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.EmptySoftWrapModel
import com.intellij.openapi.editor.impl.ImaginaryEditor
import com.intellij.openapi.editor.impl.SettingsImpl
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.refactoring.rename.inplace.InplaceRefactoring
import fleet.api.name
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.util.logging.KLoggers
import java.awt.Point
import java.util.concurrent.CancellationException
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.job

/**
 * The constructor is private, so instances come only from the companion create overloads or
 * copyAtOffset.
 */
class FleetEditor private constructor(
  project : Project,
  document : Document,
  private val highlighterFactory : () -> EditorHighlighter,
) : ImaginaryEditor(project, document) {

  init {
    putUserData<Boolean>(InplaceRefactoring.INPLACE_RENAME_ALLOWED, true)
  }

  override fun getProject(): Project {
    // Narrows the nullable super result; every constructor call passes a non-null Project.
    return super.getProject()!!
  }

  /**
   * Ignores tabs and wraps: the column is a plain character count clamped to the line end. For
   * example, a line spanning offsets 10..15 with column 8 gives min(15, 18) = 15.
   */
  override fun logicalPositionToOffset(pos: LogicalPosition): Int {
    val start = document.getLineStartOffset(pos.line)
    val end = document.getLineEndOffset(pos.line)
    return min(end, start + pos.column)
  }

  /**
   * Without folding or soft wraps, visual and logical positions are the same pair of numbers.
   */
  override fun logicalToVisualPosition(logicalPos: LogicalPosition): VisualPosition {
    return VisualPosition(logicalPos.line, logicalPos.column)
  }

  override fun visualToLogicalPosition(visiblePos: VisualPosition): LogicalPosition {
    return LogicalPosition(visiblePos.line, visiblePos.column)
  }

  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    // The inverse of logicalPositionToOffset: offset 12 on a line starting at 10 gives column 2.
    val line = document.getLineNumber(offset)
    val column = offset - document.getLineStartOffset(line)
    return LogicalPosition(line, column)
  }

  override fun xyToLogicalPosition(p: Point): LogicalPosition {
    return LogicalPosition(0,0)
  }

  override fun logicalPositionToXY(position: LogicalPosition): Point {
    return Point()
  }

  override fun getSettings(): EditorSettings {
    return settings
  }

  override fun getColorsScheme(): EditorColorsScheme {
    return EmptyColorScheme.INSTANCE
  }

  override fun isOneLineMode(): Boolean {
    return false
  }

  override fun getMarkupModel(): MarkupModel {
    // The markup model is per document, so every FleetEditor on the same document shares it; the
    // true flag creates it if it is absent.
    return DocumentMarkupModel.forDocument(document, project, true)
  }

  override fun getFoldingModel(): EmptyFoldingModel {
    return EmptyFoldingModel
  }

  override fun isViewer(): Boolean {
    return false
  }

  override fun getContentComponent(): JComponent {
    // Both component getters return one JPanel held in the companion, shared by every instance.
    return contentComponentPanel
  }

  override fun getComponent(): JComponent {
    return contentComponentPanel
  }

  fun collectDocumentChanges(startWriteAction: Boolean = true, block: () -> Unit): IdeaDiff {
    // A fresh disposable, disposed by the private overload when block ends, which also removes the
    // caret listener.
    val disposable = Disposer.newDisposable()
    return collectDocumentChanges(startWriteAction, disposable, block)
  }

  fun collectDocumentChangesAndTemplate(
    shouldCaptureTemplate: Boolean = true,
    startWriteAction: Boolean = true,
    disposable: Disposable = Disposer.newDisposable(),
    block: () -> Unit
  ): DocumentChangesCollectionResult {
    // Idle means waiting for the first template. Nop makes the listener ignore every template, so
    // the snippet stays null.
    var templateStage: TemplateStage = if (shouldCaptureTemplate) TemplateStage.Idle else TemplateStage.Nop

    // The connection lives only as long as disposable, so the subscription ends when block
    // finishes.
    val connection = project.messageBus.connect(disposable)

    connection.subscribe(TemplateManager.TEMPLATE_STARTED_TOPIC, object : TemplateManagerListener {
      override fun templateStarted(state: TemplateState) {
        // Only the first template started during the block is captured; once the stage leaves
        // Idle, later starts return here.
        if (templateStage !is TemplateStage.Idle) return
        templateStage = TemplateStage.Capturing

        // Capture runs when this disposable is disposed. That happens either on templateFinished
        // or when the parent disposable is disposed after block returns, whichever comes first;
        // Disposer runs it once.
        val captureDisposable = Disposable {
          val exitCode = state.exitCode
          // An exit code equal to this constant is treated as cancellation; any other code yields
          // Replace placement.
          val cancelled = exitCode == 36897

          val snippetPlacementMode = if (cancelled) {
            PlacementSnippet.PlacementMode.Cancelled
          } else {
            PlacementSnippet.PlacementMode.Replace
          }

          val capturedTemplate = TemplateCapture.capture(state, snippetPlacementMode)
          templateStage = TemplateStage.Done(template = capturedTemplate)
        }

        // As a child of disposable, capture still happens if the template is still active when the
        // block ends.
        Disposer.register(disposable, captureDisposable)
        state.addTemplateStateListener(object : TemplateEditingAdapter() {
          override fun templateFinished(
            template: Template,
            brokenOff: Boolean
          ) {
            Disposer.dispose(captureDisposable)
          }
        })
      }
    })

    var dialogSaveSession: DialogSaveSession? = null

    // The block runs inside collectDialogOptions. By the time this returns, disposable has been
    // disposed, so a started template has been turned into Done.
    val diff = collectDocumentChanges(startWriteAction, disposable) { dialogSaveSession = collectDialogOptions(block = block) }
    return DocumentChangesCollectionResult(diff, templateStage.snippet, dialogSaveSession)
  }

  /** [disposable] is disposed when [block] finishes */
  @OptIn(ExperimentalContracts::class)
  private fun collectDocumentChanges(startWriteAction : Boolean = true, disposable: Disposable, block : () -> Unit) : IdeaDiff {
    // The contract tells the compiler that block runs exactly once, in place.
    contract {
      callsInPlace(block, InvocationKind.EXACTLY_ONCE)
    }
    return collectDocumentChanges(project, startWriteAction) {
      try {
        // The listener is attached before block runs so that every edit in the block adjusts the
        // selection.
        bindCaretListener(disposable)
        block()
      } catch (e : CancellationException) {
        throw e
      } catch (e: ProcessCanceledException) {
        throw e
      } catch (t: Throwable) {
        logger.warn(t) { "Exception during 'collectDocumentChanges'" }
        throw t
      } finally {
        // Runs even on failure. It removes the caret listener, closes the message bus connection
        // and triggers a pending template capture.
        Disposer.dispose(disposable)
      }
    }
  }

  /**
   * Built on first access. The factory from create also feeds it the current text and subscribes
   * it to document edits.
   */
  private val _highlighter : EditorHighlighter by lazy { highlighterFactory() }

  override fun getHighlighter(): EditorHighlighter {
    return _highlighter
  }

  override fun getSoftWrapModel(): SoftWrapModel {
    // Returns a new empty model on every call.
    return EmptySoftWrapModel()
  }

  fun copyAtOffset(offset: Int): FleetEditor {
    // The copy shares the document and factory but gets its own caret, lazy highlighter and
    // settings. It skips create, so it is not registered with FleetEditorUtil.
    return FleetEditor(project, document, highlighterFactory).apply {
      this.caretModel.moveToOffset(offset)
    }
  }

  // keeps the caret selection on the same text when the document is edited before it
  private fun bindCaretListener(disposable: Disposable): Editor {
    // Passing disposable removes the listener when that disposable is disposed.
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // moves an offset after the change by the change's length difference, clamped to the replaced range
        fun shiftOffset(event: DocumentEvent, offset: Int): Int {
          // Offsets inside the replaced range land at the end of the new text. With event offset
          // 10, oldLength 3 and newLength 5, offset 20 becomes 20+5-3 = 22, and offset 11 becomes
          // 11+5-1 = 15.
          return offset + event.newLength - min(event.oldLength, (offset - event.offset))
        }

        val currentCaret = caretModel.currentCaret
        val st = currentCaret.selectionStart.let {
          // Offsets at or before the change start are left as they are.
          if (it <= event.offset) it else shiftOffset(event, it)
        }
        val end = currentCaret.selectionEnd.let {
          if (it <= event.offset) it else shiftOffset(event, it)
        }
        currentCaret.setSelection(st, end)
      }
    }, disposable)
    return this
  }

  fun createRangeMarkerFromCurrentCaretOffset(): RangeMarker {
    // A zero-length marker at the caret, which the document moves as text changes.
    return document.createRangeMarker(caretModel.currentCaret.offset,
                                      caretModel.currentCaret.offset)
  }

  /**
   * A folding model that never holds regions; batch operations just run the given code.
   */
  object EmptyFoldingModel : FoldingModel {
    override fun getCollapsedRegionAtOffset(offset: Int): FoldRegion? {
      return null
    }

    override fun removeFoldRegion(region: FoldRegion) {}

    override fun getAllFoldRegions(): Array<FoldRegion> {
      return emptyArray()
    }

    override fun getFoldRegion(startOffset: Int, endOffset: Int): FoldRegion? {
      return null
    }

    override fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? {
      // Returning null means every attempt to add a fold fails.
      return null
    }

    override fun isOffsetCollapsed(offset: Int): Boolean {
      return false
    }

    override fun runBatchFoldingOperation(operation: Runnable, moveCaretFromCollapsedRegion: Boolean) {
      operation.run()
    }

    override fun runBatchFoldingOperation(operation: Runnable, allowMovingCaret: Boolean, keepRelativeCaretPosition: Boolean) {
      operation.run()
    }
  }

  companion object {
    val logger = KLoggers.logger(FleetEditor::class)
    val contentComponentPanel = JPanel()

    suspend fun create(project: Project, document: DocumentInfo): FleetEditor {
      // The editor's resources are released when the calling coroutine's job completes.
      return create(project, document, coroutineContextDisposable(coroutineContext))
    }

    fun create(project: Project, document: DocumentInfo, coroutineContext: CoroutineContext): FleetEditor {
      return create(
        project = project,
        document = document,
        disposable = coroutineContextDisposable(coroutineContext),
      )
    }

    fun create(project: Project, document: DocumentInfo, disposable: CheckedDisposable): FleetEditor {
      // The file name selects the highlighter; an empty name is used when the document has no
      // address.
      val name = document.fileAddress?.name
      return create(
        project = project,
        document = document.document,
        disposable = disposable,
        highlighterFactory = { EditorHighlighterFactory.getInstance().createEditorHighlighter(project, name ?: "") },
      )
    }

    suspend fun create(project: Project, document: Document, fileType: FileType? = null): FleetEditor {
      return create(project, document, fileType, coroutineContextDisposable(coroutineContext))
    }

    fun create(project: Project, document: Document, fileType: FileType? = null, disposable: CheckedDisposable): FleetEditor {
      return create(
        project = project,
        document = document,
        disposable = disposable,
        highlighterFactory = {
          EditorHighlighterFactory.getInstance().createEditorHighlighter(project, fileType ?: PlainTextFileType.INSTANCE)
        },
      )
    }

    fun create(
      project: Project,
      document: Document,
      disposable: CheckedDisposable,
      highlighterFactory: () -> EditorHighlighter
    ): FleetEditor {
      val ideaEditor = FleetEditor(
        project = project,
        document = document,
        highlighterFactory = {
          highlighterFactory().also { highlighter ->
            highlighter.setText(document.immutableCharSequence)
            document.addDocumentListener(highlighter, disposable)
          }
        }
      )
      // Documents with no backing file return the editor unregistered.
      val file = FileDocumentManager.getInstance().getFile(document) ?: return ideaEditor
      FleetEditorUtil.register(file, ideaEditor, disposable)
      return ideaEditor
    }

    private fun coroutineContextDisposable(coroutineContext: CoroutineContext): CheckedDisposable {
      val disposable = Disposer.newCheckedDisposable()
      // invokeOnCompletion fires on normal completion, failure or cancellation, so the disposable
      // is always released with the job.
      coroutineContext.job.invokeOnCompletion {
        Disposer.dispose(disposable)
      }
      return disposable
    }
  }

  private val settings by lazy {
    // Each instance lazily creates its own default settings.
    SettingsImpl()
  }

  /**
   * The stages run Idle, then Capturing, then Done, for one template; Nop never changes.
   */
  internal sealed class TemplateStage {
    object Idle : TemplateStage()
    object Nop : TemplateStage()
    object Capturing : TemplateStage()
    data class Done(val template: PlacementSnippet) : TemplateStage()

    val snippet: PlacementSnippet?
      get() = when (this) {
        is Done -> this.template
        else -> null
      }
  }

  /**
   * The diff plus the optional captured snippet and dialog session produced by one
   * collectDocumentChangesAndTemplate call.
   */
  data class DocumentChangesCollectionResult(
    val diff: IdeaDiff,
    val capturedSnippet: PlacementSnippet?,
    val dialogSaveSession: DialogSaveSession?
  )
}
