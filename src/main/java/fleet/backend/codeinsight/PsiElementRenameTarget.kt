/*
 * Adapts PSI elements to the rename API and converts between text edit forms.
 * PsiElementRenameTarget wraps an element, takes its name and presentation from it, and can be
 * restored through a pointer. collectFileOperations turns each changed file of a model patch into
 * a whole-text operation, and then into string replacements for that file. toOperation goes the
 * other way: it sorts marker ranges and their replacement texts by marker position and merges them
 * into one operation. Two helpers tell whether an element may be renamed and, if renaming is
 * prohibited, why.
 */
package fleet.backend.codeinsight

import andel.operation.Op
import andel.operation.Operation
import andel.operation.normalizeHard
import andel.operation.plus
import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.model.ModelPatch
import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Segment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.rename.PsiElementRenameHandler
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.intellij.refactoring.rename.api.FileOperation
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.suggested.createSmartPointer
import com.intellij.refactoring.util.MoveRenameUsageInfo
import com.intellij.usageView.UsageViewUtil
import com.intellij.util.text.StringOperation
import java.util.Comparator

internal class PsiElementRenameTarget(internal val element: PsiElement) : RenameTarget {
  /**
   * Looked up on first access and reused afterwards.
   */
  val elementProcessor: RenamePsiElementProcessor by lazy { RenamePsiElementProcessor.forElement(element) }

  /**
   * The pointer follows the element through PSI changes by way of a smart pointer and builds a new
   * target around the restored element.
   */
  override fun createPointer(): Pointer<PsiElementRenameTarget> =
    Pointer.delegatingPointer(element.createSmartPointer(), PsiElementRenameTarget::class, ::PsiElementRenameTarget)

  override val targetName: String
    get() = UsageViewUtil.getShortName(element)

  override val presentation: TargetPresentation
    get() = targetPresentation(element)
}

/**
 * True only for named elements that the rename handler does not veto.
 */
internal fun PsiElement.isRenameable(): Boolean {
  if (this !is PsiNamedElement) {
    return false
  }

  return !PsiElementRenameHandler.isVetoed(this)
}

// canRename reports a prohibited rename by throwing; its message is the status.
internal fun PsiElement.getRenameabilityStatusIfProhibited(): String? =
  runCatching { PsiElementRenameHandler.canRename(project, null, this) }
    .exceptionOrNull()?.message

private fun MoveRenameUsageInfo(element: PsiElement): MoveRenameUsageInfo =
  MoveRenameUsageInfo(element, null, -1, -1, element, false)

internal fun collectFileOperations(modelPatch: ModelPatch, project: Project): Collection<FileOperation> =
  modelPatch.getBranchChanges().map { (file, newText) ->
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // Builds one operation that replaces the whole current document text with the patched text,
    // normalized before conversion.
    val textOperation = normalizeHard(Operation.replaceAt(0L, document.text, newText.toString(), document.text.length))

    FileOperation.modifyFile(psiFile, textOperation.toStringOperations())
  }

private fun Operation.toStringOperations(): Collection<StringOperation> {
  val result = mutableListOf<StringOperation>()
  var position = 0

  // Offsets stay in the original text's coordinates, because a replace advances only by its
  // deleted length. For example, Retain(3) then Replace("ab","xyz") yields replace(3,5,"xyz") and
  // leaves position at 5.
  for (op in ops) {
    when (op) {
      is Op.Retain -> position += op.len.toInt()
      is Op.Replace -> {
        result += StringOperation.replace(position, position + op.delete.length, op.insert)
        position += op.delete.length
      }
    }
  }

  return result
}

/**
 * Each pair becomes an operation spanning the full length of fileText. reduce throws if the list
 * is empty.
 */
fun List<Pair<RangeMarker, CharSequence>>.toOperation(fileText: String): Operation =
  sortedWith(comparator)
    .map { (marker, text) ->
      Operation(
        Op.Retain(marker.startOffset.toLong()),
        Op.Replace(fileText.substring(marker.startOffset, marker.endOffset), text.toString()),
        Op.Retain((fileText.length - marker.endOffset).toLong()),
      )
    }
    .reduce { a, b -> a + b }

private val comparator: Comparator<Pair<RangeMarker, CharSequence>> = Comparator.comparing(Pair<RangeMarker, CharSequence>::rangeMarker, Segment.BY_START_OFFSET_THEN_END_OFFSET)

private val Pair<RangeMarker, CharSequence>.rangeMarker: RangeMarker
  get() = first
