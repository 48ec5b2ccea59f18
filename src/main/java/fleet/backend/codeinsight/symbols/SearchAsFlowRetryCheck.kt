/*
 * Decides whether a contributor's failed query should be retried, and logs each retry at info
 * level.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.openapi.progress.ProcessCanceledException

internal suspend fun SearchEverywhereContributor<Any>.shouldRetrySearch(query: String, throwable: Throwable): Boolean {
  // Only a ProcessCanceledException or one of its subclasses triggers a retry, and every other
  // throwable returns false.
  val retry = throwable is ProcessCanceledException
  if (retry && BackendFindSymbolsApi.logger.isInfoEnabled) {
    BackendFindSymbolsApi.logger.info("Contributor $this will retry its query |$query|")
  }
  return retry
}
