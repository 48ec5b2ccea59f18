package fleet.backend.codeinsight

import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.suggested.createSmartPointer
import com.intellij.usageView.UsageViewUtil

internal class PsiElementRenameTarget(internal val element: PsiElement) : RenameTarget {
  /**
   * Resolved once, on first access, then reused for this target.
   */
  val elementProcessor: RenamePsiElementProcessor by lazy { RenamePsiElementProcessor.forElement(element) }

  /**
   * The pointer holds a smart pointer to the element and builds a fresh target from whatever that
   * resolves to.
   */
  override fun createPointer(): Pointer<PsiElementRenameTarget> =
    Pointer.delegatingPointer(element.createSmartPointer(), PsiElementRenameTarget::class, ::PsiElementRenameTarget)

  override val targetName: String
    get() = UsageViewUtil.getShortName(element)

  override val presentation: TargetPresentation
    get() = targetPresentation(element)
}
