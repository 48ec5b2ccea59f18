/*
 * Computes the source range that a Ctrl-click at the origin offset would highlight, returned as a
 * NavigationReference or null. Invoking it maps the document to its PSI file, queries Ctrl-mouse
 * data at that offset and keeps only the first range.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.navigation.actions.GotoDeclarationOrUsageHandler2
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.navigation.NavigationReference

internal class ReferenceLookup(
  private val project: Project,
  private val docInfo: DocumentInfo,
  private val origin: SourcePosition,
  private val editor: FleetEditor,
) : () -> NavigationReference? {
  override fun invoke(): NavigationReference? {
    val document = docInfo.document
    val file = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return null
    val backendEditor = editor as Editor

    val data = GotoDeclarationOrUsageHandler2.getCtrlMouseData(backendEditor, file, origin.offset.toInt()) ?: return null
    // Data that cannot navigate, or that has no ranges, gives null, so callers never receive an
    // empty reference.
    if (!data.isNavigatable || data.ranges.isEmpty()) {
      return null
    }

    val range = data.ranges.first()
    return NavigationReference(range.startOffset.toLong(), range.endOffset.toLong())
  }
}
