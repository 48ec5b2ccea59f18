/*
 * Reruns highlighting for one document each time a restart signal is collected, and publishes the
 * daemon status for it. emit works out a visible hint range, clears mainPassesFinished and sends
 * ANALYZING, then commits the document inside invokeAndWait to get its PSI file. It then asks
 * backendDaemonApi to run highlighting, passing a PublishWhenClean callback that shares the same
 * flag and channel. If highlighting did not run, it emits on forceRestartHighlightingSubject to
 * ask for another attempt; otherwise it sets the flag and sends UPDATE.
 */
package fleet.backend.codeinsight

import andel.text.TextRange
import com.intellij.codeInsight.daemon.impl.VisibleHighlightingPassFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ProperTextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import fleet.backend.FleetEditor
import fleet.backend.invokeAndWait
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.daemon.DaemonStatus
import fleet.util.UID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

internal class HighlightingStatusCollector(
  private val project: Project?,
  private val docInfo: DocumentInfo,
  private val document: Document,
  private val mainPassesFinished: AtomicBoolean,
  private val pub: BroadcastChannel<DaemonStatus>,
  private val backendDaemonApi: BackendDaemonApi,
  private val documentId: UID,
  private val forceRestartHighlightingSubject: MutableSharedFlow<Unit>,
) : FlowCollector<Boolean> {
  /**
   * The Boolean value is ignored, so every emission starts one full run. When the project is null
   * or disposed, it returns before any status is sent.
   */
  override suspend fun emit(value: Boolean) {
    logger.trace { "Document@$documentId: restartHighlighting in collect" }
    if (project == null) return
    if (project.isDisposed || ApplicationManager.getApplication().isDisposed) return
    val rwEditor = FleetEditor.create(project, docInfo)

    // For example, visible ranges [10,50) and [200,260) reduce to [10,260); with a textLength of
    // 240 the end is clipped to 240. The range is null when there are no visible ranges, and then
    // no headless visible range is set.
    var hintRange: ProperTextRange?
    // Union of all visible ranges, clipped to the document length
    hintRange = getVisibleTextRanges(document)?.reduceOrNull { a, b ->
      TextRange(
        kotlin.math.min(a.start, b.start),
        kotlin.math.max(a.end, b.end)
      )
    }?.let { (start, end) ->
      ProperTextRange(start.toInt().coerceAtMost(document.textLength), end.toInt().coerceAtMost(document.textLength))
    }
    // restrict headless highlighting passes to the visible range
    hintRange?.let { VisibleHighlightingPassFactory.setVisibleRangeForHeadlessMode(rwEditor, it) }

    // The flag is reset before ANALYZING is sent, so it reads false for the whole new run.
    mainPassesFinished.set(false)
    pub.trySendBlocking(DaemonStatus.ANALYZING)

    logger.trace("Document@${documentId}: send ANALYZING")

    val psiDocumentManager = PsiDocumentManager.getInstance(project)
    // The commit comes before getPsiFile so the PSI matches the current text. The result can be
    // null.
    val psiFile = invokeAndWait {
      psiDocumentManager.commitDocument(document)
      psiDocumentManager.getPsiFile(document)
    }

    logger.trace { "Document@$documentId: committed document&got psiFile isNull=${psiFile == null}" }
    // Highlighting is skipped in dumb mode or when there is no PSI file, and the result is then
    // false.
    val highlighting = if (!DumbService.isDumb(project) && psiFile != null) {
      logger.trace { "Document@$documentId: will runHighlightingProcess" }

      // Without a hint range, the whole file range is used, so the process always gets a non-null
      // range.
      val notEmptyVisibleRange = ReadAction.compute<ProperTextRange, Throwable> { rangeOrFileRange(hintRange, psiFile) }
      val resultProcess = backendDaemonApi.runHighlightingProcess(
        psiFile = psiFile,
        documentUid = documentId,
        document = document,
        editor = rwEditor,
        project = project,
        hintRange = notEmptyVisibleRange,
        completionCallback = PublishWhenClean(backendDaemonApi, project, document, psiFile, documentId, mainPassesFinished, pub))
      logger.trace { "Document@$documentId: runHighlightingProcess exit; was executed=$resultProcess" }
      resultProcess
    }
    else {
      logger.trace { "Document@$documentId: is in dumb mode or file is null" }
      false
    }

    // A false result means nothing ran, so a forced restart is requested instead of publishing
    // UPDATE.
    if (!highlighting) {
      forceRestartHighlightingSubject.tryEmit(Unit)
    }
    else {
      logger.trace("Document@${documentId}: send UPDATE")
      mainPassesFinished.set(true)
      pub.trySendBlocking(DaemonStatus.UPDATE)
    }
  }

  /**
   * Falls back to the PSI file's full text range. It is called under the read action above.
   */
  private fun rangeOrFileRange(hintRange: ProperTextRange?, psiFile: PsiFile) = hintRange ?: ProperTextRange.create(psiFile.textRange)
}
