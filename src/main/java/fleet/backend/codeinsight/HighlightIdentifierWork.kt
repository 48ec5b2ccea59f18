/*
 * Finds the identifier highlights around a cursor by running IntelliJ's identifier highlighter
 * pass on the document's PSI file and converting its ranges into protocol highlights. The pass is
 * limited to the cursor's scope range, or the whole file if there is none. The result lists text,
 * read and write ranges in that order.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.daemon.impl.IdentifierHighlighterPassFactory
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import fleet.api.FileDescriptor
import fleet.api.SourceLocation
import fleet.backend.FleetEditor
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.daemon.DaemonApi

class HighlightIdentifierWork(private val api: BackendDaemonApi,
                              private val documentDescriptor: FileDescriptor.Document,
                              private val project: Project,
                              private val docInfo: DocumentInfo,
                              private val cursorLocation: SourceLocation,
                              private val fleetEditor: FleetEditor
) : () -> List<DaemonApi.IdentifierHighlight> {
  override fun invoke(): List<DaemonApi.IdentifierHighlight> {
    api.validate(documentDescriptor)

    // A document without PSI fails here with an IllegalStateException whose message includes
    // docInfo.
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(docInfo.document)
                  ?: error("no psi for doc $docInfo")
    // A cursor with no scopeRange falls back to psiFile.textRange, so the whole file is searched.
    val visibleRange = cursorLocation.scopeRange?.toTextRange() ?: psiFile.textRange

    val highlightIdentifierPassFactory = IdentifierHighlighterPassFactory()
    val highlightIdentifierPass = highlightIdentifierPassFactory.createHighlightingPass(psiFile, fleetEditor, visibleRange)

    // This fills the range lists read below, so it must come before them.
    highlightIdentifierPass.doCollectInformation()

    // Each fold starts empty and appends one highlight per range; two markers, three reads and one
    // write give six entries, TEXT first and WRITE last.
    return highlightIdentifierPass.codeBlockMarkerRanges.fold(listOf<DaemonApi.IdentifierHighlight>()) { highlightRanges, intellijRange ->
      highlightRanges + DaemonApi.IdentifierHighlight(api.atRange(documentDescriptor, intellijRange.toProtocol()),
                                                      DaemonApi.IdentifierHighlightKind.TEXT)
    } + highlightIdentifierPass.readAccessRange.fold(listOf<DaemonApi.IdentifierHighlight>()) { highlightRanges, intellijRange ->
      highlightRanges + DaemonApi.IdentifierHighlight(api.atRange(documentDescriptor, intellijRange.toProtocol()),
                                                      DaemonApi.IdentifierHighlightKind.READ)
    } + highlightIdentifierPass.writeAccessRange.fold(listOf<DaemonApi.IdentifierHighlight>()) { highlightRanges, intellijRange ->
      highlightRanges + DaemonApi.IdentifierHighlight(api.atRange(documentDescriptor, intellijRange.toProtocol()),
                                                      DaemonApi.IdentifierHighlightKind.WRITE)
    }
  }
}
