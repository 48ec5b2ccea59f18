/*
 * Logs a search contributor's failure at error level, naming the query and contributor, unless the
 * failure is a cancellation.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import java.util.concurrent.CancellationException

internal fun SearchEverywhereContributor<Any>.logSuppressedSearchError(query: String, throwable: Throwable) {
  // Cancellations, subclasses included, are skipped so that stopped searches produce no error
  // entries.
  if (throwable !is CancellationException) {
    if (BackendFindSymbolsApi.logger.isErrorEnabled) {
      BackendFindSymbolsApi.logger.error("Suppressing error when collecting search results of query |$query|, " +
                   "contributor $this, error $throwable")
    }
  }
}
