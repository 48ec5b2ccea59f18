/*
 * Wraps identifier-highlight collection as a no-argument function returning highlights; each call
 * builds a new HighlightIdentifierWork from the same six constructor values and returns what
 * currentJob2Indicator yields for it.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.project.Project
import fleet.api.FileDescriptor
import fleet.api.SourceLocation
import fleet.backend.FleetEditor
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.daemon.DaemonApi

/**
 * All inputs are immutable and captured at construction, so every invocation works from the same
 * cursor location and editor.
 */
class HighlightIdentifierIndicator(private val api: BackendDaemonApi,
                                   private val documentDescriptor: FileDescriptor.Document,
                                   private val project: Project,
                                   private val docInfo: DocumentInfo,
                                   private val cursorLocation: SourceLocation,
                                   private val fleetEditor: FleetEditor) : () -> List<DaemonApi.IdentifierHighlight> {
  override fun invoke(): List<DaemonApi.IdentifierHighlight> {
    // runs the work bound to the current job's progress indicator
    return currentJob2Indicator(HighlightIdentifierWork(api, documentDescriptor, project, docInfo, cursorLocation, fleetEditor))
  }
}
