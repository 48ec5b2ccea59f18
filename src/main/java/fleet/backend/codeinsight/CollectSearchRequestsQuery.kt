/*
 * When run, resolves the stored target pointer, asks the target's element processor for references
 * within the search scope, and hands each one to the consumer as a rename usage.
 */
package fleet.backend.codeinsight

import com.intellij.model.Pointer
import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.util.AbstractQuery
import com.intellij.util.Processor

internal class CollectSearchRequestsQuery(
  private val targetPointer: Pointer<PsiElementRenameTarget>,
  private val parameters: RenameUsageSearchParameters,
) : AbstractQuery<RenameUsage>() {

  override fun processResults(consumer: Processor<in RenameUsage>): Boolean {
    // A target that no longer resolves yields nothing yet still reports the search as completed.
    val target = targetPointer.dereference() ?: return true
    val element = target.element
    val processor = target.elementProcessor

    for (ref in processor.findReferences(element, parameters.searchScope, false)) {
      val usageInfo = processor.createUsageInfo(element, ref, ref.element)
      // Returning false stops the search as soon as the consumer declines more results.
      if (!consumer.process(PsiElementRenameUsage(target, usageInfo))) {
        return false
      }
    }
    return true
  }
}
