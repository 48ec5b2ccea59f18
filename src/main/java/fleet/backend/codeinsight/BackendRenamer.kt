/*
 * Serves rename sessions: finding targets at a position, streaming their usages, checking a new
 * name for conflicts and producing the rename as a diff. Targets are held in
 * renameHandlersRegistry by the id given to the client, and every later call looks its RenamerData
 * up by that id. Usages are stored as pointers in the data's usages ref, and validateRenameName
 * runs the usage search first when it has not run. rename dereferences the target pointer, picks
 * an editor for its document and runs a dry-run task in a write action, which passes its diff back
 * through an AtomicReference.
 */
package fleet.backend.codeinsight

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.BaseRefactoringProcessor
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.refactoring.rename.api.ModifiableRenameUsage
import com.intellij.refactoring.rename.api.PsiRenameUsage
import com.intellij.refactoring.rename.api.RenameConflict
import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.suggested.createSmartPointer
import com.intellij.usageView.UsageInfo
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.readAction
import fleet.backend.runProgress
import fleet.backend.writeAction
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.navigation.Usage
import fleet.protocol.code.rename.RenameSession
import fleet.protocol.code.rename.RenameTarget
import fleet.util.UID
import fleet.api.codeinsight.GlobalDiff
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import fleet.protocol.code.rename.RenameConflict as ProtocolRenameConflict

/** A rename session of the workspace [ws]: the targets at a position, their usages, conflicts of a new name, and the rename's diff. */
class BackendRenamer(ws: BackendWorkspace) : WorkspaceAwareApi(ws), RenameSession {
  /** The targets found by [getRenameTargets], by the id handed to the client. */
  internal val renameHandlersRegistry: MutableMap<UID, RenamerData> = ConcurrentHashMap()

  /**
   * Random per instance, so each renamer has its own path.
   */
  override val path: String = "rename#${UID.random()}"

  override suspend fun getRenameTargets(sourcePosition: SourcePosition, allowResolve: Boolean): RpcResult<List<RenameTarget>, String> {
    val (docInfo, project) = ws.findDocument(sourcePosition.documentIdOrFail())
    // A document without a project is reported as a failed result, not thrown.
    if (project == null) return RpcResult.failure("No project set for this document")
    // The read action runs inside a progress task whose indicator the target search receives.
    return runProgress("Finding rename targets") { indicator ->
      readAction { RenameTargetsAction(this, sourcePosition, project, docInfo, allowResolve)(indicator) }
    }
  }

  override suspend fun getRenamedUsages(coroutineScope: CoroutineScope, targetId: UID): ReceiveChannel<Usage> {
    val data = renamerData(targetId)
    // The channel belongs to the caller's scope and closes when the collector's block finishes.
    return coroutineScope.produce { runProgress("Finding usages to rename", RenamedUsagesCollector(data, this, data.project)) }
  }

  /**
   * The client's usage list is not used; the preview is the full rename diff.
   */
  override suspend fun getRenamePreview(targetId: UID, newName: String, usages: List<Usage>, resultChannel: SendChannel<GlobalDiff>) {
    resultChannel.send(rename(targetId, newName))
  }

  override suspend fun validateRenameName(targetId: UID, newName: String, conflicts: SendChannel<ProtocolRenameConflict>) {
    val data = renamerData(targetId)
    // the conflicts are those of the target's usages, searched here when the client has not asked for them yet
    if (data.usages.get() == null) coroutineScope { getRenamedUsages(this, targetId).consumeEach { } }
    // Runs once the usages are stored, so conflicts come from all usages; each is sent on the
    // given channel.
    readAction { RenameConflictSender(data, newName, conflicts)() }
  }

  override suspend fun rename(targetId: UID, newName: String): GlobalDiff {
    val data = renamerData(targetId)
    // Null when the target, its element, its file or the file's document no longer exists.
    val document = readAction { data.pointer.dereference()?.element?.containingFile?.viewProvider?.document }
                   ?: error("The rename target $targetId is no longer valid")
    val docId = ws.findWsDocumentId(document)
    // A document known to the workspace gets the editor over its workspace document; any other
    // gets an editor over the bare document.
    val editor = if (docId != null) FleetEditor.create(data.project, ws.findDocument(docId).first) else FleetEditor.create(data.project, document)
    // Filled by the task inside the write action and read once that action returns.
    val result = AtomicReference<GlobalDiff>()
    // the task collects its changes without starting a write action: it runs in one
    writeAction { DryRunRenameTask(editor, data, newName, data.project, result, ws)() }
    return result.get()
  }

  override suspend fun clientDispose() {
    // Forgets all targets; later calls with their ids throw IllegalArgumentException.
    renameHandlersRegistry.clear()
  }

  private fun renamerData(targetId: UID): RenamerData =
    renameHandlersRegistry[targetId] ?: throw IllegalArgumentException("Unknown rename target $targetId")

  /** A target of the session: its project, a pointer to it and, once searched, pointers to its usages. */
  internal data class RenamerData(
    val project: Project,
    val pointer: Pointer<out PsiElementRenameTarget>,
    val usages: Ref<List<Pointer<out RenameUsage>>>,
  )
}

/** A usage of [target] found by its element's rename processor. */
internal class PsiElementRenameUsage(private val target: PsiElementRenameTarget, val usageInfo: UsageInfo) : PsiRenameUsage, ModifiableRenameUsage {
  /**
   * Throws NullPointerException when the usage info has no file; the range below behaves the same.
   */
  override val file: PsiFile get() = usageInfo.file!!

  override val range: TextRange get() = usageInfo.navigationRange!!

  /**
   * Usages of this kind are never declarations.
   */
  override val declaration: Boolean get() = false

  /**
   * A new pointer to the target is made on each access.
   */
  override val fileUpdater: ModifiableRenameUsage.FileUpdater get() = MyUpdater(target.createPointer())

  /**
   * The element's rename processor fills a map of conflict messages per element; all messages are
   * flattened, one conflict each.
   */
  override fun conflicts(newName: String): List<RenameConflict> =
    mutableMapOf<PsiElement, MutableList<String>>().also { target.elementProcessor.findExistingNameConflicts(usageInfo.element!!, newName, it) }
      .values.flatten().map(RenameConflict::fromText)

  /**
   * Captures a smart pointer, the range in the element and the non-code flag instead of the
   * UsageInfo, so the usage can be rebuilt after PSI changes.
   */
  override fun createPointer(): Pointer<out PsiElementRenameUsage> {
    val targetPointer = target.createPointer()
    val elementPointer = usageInfo.element!!.createSmartPointer()
    val rangeInElement = usageInfo.rangeInElement
    val nonCodeUsage = usageInfo.isNonCodeUsage
    // Dereferencing yields null when either the element or the target is gone; otherwise the
    // UsageInfo is rebuilt with the same range, or over the whole element if it had none.
    return Pointer {
      val element = elementPointer.element
      targetPointer.dereference()?.takeIf { element != null }?.let {
        PsiElementRenameUsage(it, if (rangeInElement != null) UsageInfo(element!!, rangeInElement.startOffset, rangeInElement.endOffset, nonCodeUsage)
                                  else UsageInfo(element!!))
      }
    }
  }
}

/** The processor that renames the target of [data] and its usages to [newName]. */
internal fun createRenameProcessor(editor: FleetEditor, data: BackendRenamer.RenamerData, newName: String): BaseRefactoringProcessor {
  // Throws IllegalStateException when the target pointer no longer resolves.
  val target = data.pointer.dereference() ?: error("The rename target is no longer valid")
  // The two false flags leave comments and plain text occurrences out of the rename.
  return RenameProcessor(editor.project, target.element, newName, false, false)
}
