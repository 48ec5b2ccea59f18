/*
 * Runs a rename through the processor from createRenameProcessor and publishes the edits it makes
 * as a protocol diff. Output goes only into the shared AtomicReference, set once at the end of a
 * run that does not throw.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import com.intellij.usageView.UsageInfo
import fleet.api.codeinsight.GlobalDiff
import fleet.backend.FleetEditor
import fleet.backend.collectDocumentChanges
import fleet.backend.toProtocolDiff
import fleet.backend.workspace.BackendWorkspace
import java.util.concurrent.atomic.AtomicReference

internal class DryRunRenameTask(
  private val editor: FleetEditor,
  private val session: BackendRenamer.RenamerData,
  private val newName: String,
  private val project: Project,
  private val result: AtomicReference<GlobalDiff>,
  private val ws: BackendWorkspace,
) : () -> Unit {
  override fun invoke() {
    val refactoringProcessor = createRenameProcessor(editor, session, newName)
    // Documents are committed first so findUsages sees PSI matching current text; a cancelled
    // commit returns false and check aborts with IllegalStateException.
    check(PsiDocumentManager.getInstance(project).commitAllDocumentsUnderProgress()) {
      "Could not commit documents: cancelled"
    }
    val usagesRef = Ref(refactoringProcessor.findUsages())

    val changes = collectDocumentChanges(project, false) {
      // preprocessUsages may replace the array in usagesRef, so usages are read back from the Ref
      // afterwards.
      check(refactoringProcessor.preprocessUsages(usagesRef)) {
        "Preprocess usages failed"
      }
      val usages = usagesRef.get() as Array<UsageInfo>
      refactoringProcessor.executeEx(usages)
    }

    result.set(changes.toProtocolDiff(ws))
  }
}
