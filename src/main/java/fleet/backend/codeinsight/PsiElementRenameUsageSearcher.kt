/*
 * Supplies one lazy usage query per rename search, only for PsiElementRenameTarget targets; any
 * other target yields no requests. The query keeps a pointer and re-resolves the target only when
 * it runs.
 */
package fleet.backend.codeinsight

import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher
import com.intellij.util.Query

internal class PsiElementRenameUsageSearcher : RenameUsageSearcher {
  override fun collectSearchRequests(parameters: RenameUsageSearchParameters): Collection<Query<out RenameUsage>> {
    val target = parameters.target
    val pointer =
      (target as? PsiElementRenameTarget)?.createPointer() ?: return emptyList()
    return listOf(CollectSearchRequestsQuery(pointer, parameters))
  }
}
