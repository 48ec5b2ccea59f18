/*
 * Prepares file operations for a rename batch by resolving the target pointer, copying the element
 * and its usage infos into a model branch, and renaming there. Only usages of type
 * PsiElementRenameUsage are kept, and any others are dropped.
 */
package fleet.backend.codeinsight

import com.intellij.model.ModelBranch
import com.intellij.model.Pointer
import com.intellij.psi.PsiElement
import com.intellij.refactoring.rename.api.FileOperation
import com.intellij.refactoring.rename.api.ModifiableRenameUsage
import com.intellij.refactoring.rename.api.ModifiableRenameUsage.FileUpdater
import com.intellij.refactoring.util.MoveRenameUsageInfo

internal data class MyUpdater(
  private val targetPointer: Pointer<PsiElementRenameTarget>,
) : FileUpdater {
  override fun prepareFileUpdateBatch(usages: Collection<ModifiableRenameUsage>, newName: String): Collection<FileOperation> {
    // A target whose pointer no longer dereferences yields an empty batch.
    val target = targetPointer.dereference() ?: return emptyList()
    val psiElement: PsiElement = target.element
    val project = psiElement.project
    val usageInfos = usages.filterIsInstance<PsiElementRenameUsage>().map { it.usageInfo }.toTypedArray()
    // the rename runs on a branch copy of the model; the resulting patch is turned into file operations
    val patch = ModelBranch.performInBranch(project) { branch ->
      val elementCopy = branch.obtainPsiCopy(psiElement)
      // Each usage info must be a MoveRenameUsageInfo, or the cast throws.
      val usageInfosCopy = usageInfos.map { usageInfo ->
        (usageInfo as MoveRenameUsageInfo).obtainBranchCopy(branch)
      }.toTypedArray()
      target.elementProcessor.renameElement(
        elementCopy,
        newName,
        usageInfosCopy,
        null,
      )
    }
    return collectFileOperations(patch, project)
  }
}
